/*
 * Writes 16-bit samples into a RIFF WAV file and can also parse such a header from a stream. The
 * write order is setAudioData, which opens the file and fixes the format, then writeHeader, then
 * writeData for each buffer, then closeFile. writeHeader takes its size fields from mNumBytes,
 * while writeData counts the bytes it actually writes in totalBytes. closeFile closes the stream
 * and reopens the file to overwrite both size fields with that count. read only fills the format
 * fields and checks that they agree with each other.
 */
package com.obralix.callrecorder.callrecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Writer for a WAV file.
 */
public class WavDataWrite implements IDataWriter {
    // All ints are stored in little-endian byte order

    /** PCM format audio */
    public static final short FORMAT_PCM = 1;
    public static final short FORMAT_ALAW = 6;
    public static final short FORMAT_ULAW = 7;
    public static final int SETTINGS_IDENTIFIER_MASK_DEFAULT = 0xFF;
    /**
     * 12 bytes of RIFF header, plus 8 for the fmt chunk header, 16 for the fmt body and 8 for the
     * data chunk header, give 44.
     */
    private static final int HEADER_LENGTH = 44;
    private static void writeId(OutputStream out, String id) throws IOException {
        // Only the low byte of each char is written, which is enough for the four-letter ASCII
        // chunk ids.
        for (int i = 0; i < id.length(); i ++) out.write(id.charAt(i));
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so this emits little-endian bytes;
     * 0x12345678 becomes 78 56 34 12.
     */
    private static void writeInt(OutputStream out, int val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
        out.write(val >> 16);
        out.write(val >> 24);
    }

    private static void writeShort(OutputStream out, short val) throws IOException {
        out.write(val >> 0);
        out.write(val >> 8);
    }

    private static void readId(InputStream in, String id) throws IOException {
        for (int i = 0; i < id.length(); i ++) {
            // An ended stream makes read return -1, which matches no char, so a truncated header
            // throws.
            if (id.charAt(i) != in.read()) throw new IOException(id + " tag not present");
        }
    }

    private static int readInt(InputStream in) throws IOException {
        // Assembles little-endian bytes; if the stream ends, -1 from read sets every bit of the
        // result.
        return in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
    }

    private static short readShort(InputStream in) throws IOException {
        return (short)(in.read() | (in.read() << 8));
    }

    /** 1 for PCM format */
    private short mFormat;
    private short mNumChannels;
    private int mSampleRate;
    private short mBitsPerSample;

    /**
     * Number of bytes for the actual sound data.
     */
    private int mNumBytes;
    String mFilePath = null;
    private int totalBytes = 0;
    byte[] bytes = null;
    FileOutputStream out = null;
    RandomAccessFile randomAccessWriter = null;
    boolean fileClosed = false;

    /** 1 for PCM format */
    public short getFormat() {
        return mFormat;
    }

    public short getNumChannels() {
        return mNumChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public short getBitsPerSample() {
        return mBitsPerSample;
    }

    /**
     * Number of bytes for the actual sound data.
     */
    public int getNumBytes() {
        return mNumBytes;
    }

    public WavDataWrite setFormat(short format) {
        this.mFormat = format;
        return this;
    }

    public WavDataWrite setNumChannels(short numChannels) {
        this.mNumChannels = numChannels;
        return this;
    }

    public WavDataWrite setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
        return this;
    }

    public WavDataWrite setBitsPerSample(short bitsPerSample) {
        this.mBitsPerSample = bitsPerSample;
        return this;
    }

    public WavDataWrite setNumBytes(int numBytes) {
        this.mNumBytes = numBytes;
        return this;
    }

    /**
     * Read in a RIFF format WAV file header.
     */
    public int read(InputStream input) throws IOException {
        readId(input, "RIFF");
        int chunkLen = readInt(input) - 36;

        readId(input, "WAVE");
        readId(input, "fmt ");

        // Only the 16-byte fmt body is accepted, so headers with extension bytes are rejected.
        if (16 != readInt(input)) throw new IOException("fmt chunk length not 16");

        mFormat = readShort(input);
        mNumChannels = readShort(input);
        mSampleRate = readInt(input);
        int byteRate = readInt(input);
        short blockAlign = readShort(input);
        mBitsPerSample = readShort(input);

        // Example: 1 channel at 8000 Hz and 16 bits needs a byte rate of 16000 and a block align
        // of 2.
        if (byteRate != mNumChannels * mSampleRate * mBitsPerSample / 8) {
            throw new IOException("fmt.ByteRate field inconsistent");
        }

        if (blockAlign != mNumChannels * mBitsPerSample / 8) {
            throw new IOException("fmt.BlockAlign field inconsistent");
        }

        readId(input, "data");
        mNumBytes = readInt(input);

        // On success the stream sits just past the header, at the first sample byte.
        return HEADER_LENGTH;
    }

    /**
     * The String useful for debugging
     */
    @Override
    public String toString() {

        return String
                .format(
                        Locale.US,
                        "WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d",
                        mFormat, mNumChannels, mSampleRate, mBitsPerSample, mNumBytes);
    }


    @Override
    public void setAudioData(short format, short numChannels, int sampleRate,
                             short bitsPerSample, int numBytes, int bufferSize, String mFilePath) {
        mFormat = format;
        mSampleRate = sampleRate;
        mNumChannels = numChannels;
        mBitsPerSample = bitsPerSample;
        mNumBytes = numBytes;
        // Reused by every writeData call, so bufferSize must be at least twice the largest
        // sizeRead.
        bytes = new byte[bufferSize];
        this.mFilePath = mFilePath;

        try {
            // If opening fails, the caller gets the failure, so no recording runs without a file.
            out = new FileOutputStream(new File(mFilePath));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }



    }

    /**
     * Fills the given array in place, two bytes per sample; 0x1234 becomes 34 12 in little-endian
     * order.
     */
    byte[] toBytes(byte[] bytes, short[] samples, boolean bigEndian, int count) {


        for (int i = 0; i < count; i++) {
            byte LSB = (byte) (samples[i] & 0xFF);
            byte MSB = (byte) ((samples[i] >> 8) & 0xFF);
            if (bigEndian) {
                bytes[i * 2] = MSB;
                bytes[i * 2 + 1] = LSB;
            } else {
                bytes[i * 2] = LSB;
                bytes[i * 2 + 1] = MSB;
            }
        }
        return bytes;
    }

    @Override
    public void writeData(short[] shortData, int sizeRead) {
        try {
            // convert short[] to byte[]
            bytes = toBytes(bytes, shortData, false, sizeRead);
            out.write(bytes, 0, sizeRead * 2); // 2 bytes per short sample
            // This count, not mNumBytes, is what closeFile writes into the header.
            totalBytes += sizeRead * 2;
        } catch (Exception e) {
            e.printStackTrace();
            showNotificationError();
            // The caller gets the failure, so the recording stops instead of losing samples.
            throw new RuntimeException(e);
        }

    }

    private void showNotificationError() {

    }

    /**
     * Write out a RIFF format WAV file header.
     *
     */
    @Override
    public void writeHeader() {
        try {
            writeId(out, "RIFF");
            // The RIFF size counts everything after its first 8 bytes, which is the data plus 36
            // header bytes.
            writeInt(out, mNumBytes + 36);

            writeId(out, "WAVE");
            writeId(out, "fmt ");
            writeInt(out, 16);

            writeShort(out, mFormat);
            writeShort(out, mNumChannels);
            writeInt(out, mSampleRate);
            // Byte rate is channels × rate × bits / 8, and block align below is channels × bits /
            // 8, matching the checks in read.
            writeInt(out, mNumChannels * mSampleRate * mBitsPerSample / 8);
            writeShort(out, (short) (mNumChannels * mBitsPerSample / 8));
            writeShort(out, mBitsPerSample);

            writeId(out, "data");
            writeInt(out, mNumBytes);

        } catch (Exception e) {
            // A header failure is only printed, unlike writeData, which rethrows.
            e.printStackTrace();

        }

    }

    @Override
    public void closeFile() {
        try {
            // The flag makes later calls do nothing, so the header is patched only once.
            if (!fileClosed) {
                fileClosed = true;
                out.close();
                // The file is reopened only after the stream is closed, so the patch is written
                // over the complete file.
                randomAccessWriter = new RandomAccessFile(mFilePath, "rw");

                randomAccessWriter.seek(4); // Write size to RIFF header
                // RandomAccessFile.writeInt is big-endian, so the bytes are reversed to keep WAV's
                // little-endian order; 32000 data bytes give 32036 at offset 4.
                randomAccessWriter.writeInt(Integer.reverseBytes(totalBytes + 36));

                // The data size field sits at offset 40, right after the "data" id at offset 36.
                randomAccessWriter.seek(40); // Write size to Subchunk2Size field
                randomAccessWriter.writeInt(Integer.reverseBytes(totalBytes));

                randomAccessWriter.close();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

}
