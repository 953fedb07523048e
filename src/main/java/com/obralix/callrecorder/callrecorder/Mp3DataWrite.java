/*
 * Encodes 16-bit PCM to MP3 on the caller's thread. setAudioData creates the encoder, output
 * buffer and file stream. Each writeData call encodes one chunk and writes the bytes at once, and
 * closeFile flushes the encoder's last frames and closes the file.
 */
package com.obralix.callrecorder.callrecorder;

import android.util.Log;

import com.android.misoundrecorder.Lame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3DataWrite implements IDataWriter {

    Lame lameEncoder = null;
    int mSampleRate = 0;
    int mBitRate = 0;
    byte[] mp3buffer = null;
    FileOutputStream out = null;

    @Override
    public void closeFile() {
        try {
            try {
                // The finally block closes the stream and the encoder even if flushing or writing
                // fails. Only IOException is caught here.
                int outputMp3buf = lameEncoder.flush(mp3buffer);
                if (outputMp3buf != 0) {
                    out.write(mp3buffer, 0, outputMp3buf);
                }
            } finally {
                out.close();

                lameEncoder.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeHeader() {


    }

    @Override
    public void setAudioData(short format, short numChannels,
                             int sampleRate, short bitRate, int numBytes,
                             int blockAlign, String mStringFile) {

        this.mSampleRate = sampleRate;
        this.mBitRate = bitRate;

        lameEncoder = new Lame.Builder(mSampleRate, 1, mSampleRate, mBitRate).create();

        mp3buffer = new byte[(int) (7200 + (blockAlign * 2 * 1.25))];


        try {
            out = new FileOutputStream(new File(mStringFile));
        } catch (FileNotFoundException e) {
            // A file that cannot be opened surfaces as a RuntimeException, which RecAudio's
            // prepare methods catch before clearing their writer.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeData(short[] raw, int readSize) {

        try {
            int outputMp3buf = lameEncoder.encode(raw, raw, readSize, mp3buffer);
            // A negative count from encode marks an encoder error. This chunk is skipped but later
            // calls still encode, and a failed write is only logged.
            if (outputMp3buf < 0) {
                Log.e(toString(), "Encoder failed to encode");
                return;
            } else if (outputMp3buf != 0) {
                try {
                    out.write(mp3buffer, 0, outputMp3buf);
                } catch (IOException e) {
                    Log.e(toString(), "Error writing to mp3 file", e);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }
}
