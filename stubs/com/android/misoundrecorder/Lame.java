package com.android.misoundrecorder;

import java.util.Collections;
import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

// Stand-in for the LAME native wrapper (libmp3lame over JNI): hands on to jump3r, a Java port of
// LAME, which likewise buffers input and returns whole MP3 frames; flush writes the rest.
public class Lame {
    private final LameEncoder mEncoder;
    private final int mChannels;

    // The encoder is plain Java, so there is no native library to load.
    public static void loadLibrary() {
    }

    private Lame(Builder b) {
        mChannels = b.outChannels;
        AudioFormat in = new AudioFormat(b.inSampleRate, 16, mChannels, true, false);
        AudioFormat out = new AudioFormat(LameEncoder.MPEG2L3, b.outSampleRate, -1, mChannels, -1, -1, false,
                Collections.<String, Object>singletonMap(LameEncoder.P_BITRATE, b.outBitrate));
        mEncoder = new LameEncoder(in, out);
    }

    // Returns the MP3 bytes written to mp3buf, or -1 (as LAME) when they do not fit.
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * mChannels * 2];
        for (int i = 0, j = 0; i < samples; i++) {
            for (int c = 0; c < mChannels; c++) {
                short s = c == 0 ? left[i] : right[i];
                pcm[j++] = (byte) s;
                pcm[j++] = (byte) (s >> 8);
            }
        }
        try {
            return mEncoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    public int flush(byte[] mp3buf) {
        return mEncoder.encodeFinish(mp3buf);
    }

    public void close() {
        mEncoder.close();
    }

    public static class Builder {
        private final int inSampleRate, outChannels, outSampleRate, outBitrate;

        public Builder(int inSampleRate, int outChannels, int outSampleRate, int outBitrate) {
            this.inSampleRate = inSampleRate;
            this.outChannels = outChannels;
            this.outSampleRate = outSampleRate;
            this.outBitrate = outBitrate;
        }

        public Lame create() {
            return new Lame(this);
        }
    }
}
