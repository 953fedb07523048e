/*
 * Checks the MP3 writers by encoding a 440 Hz tone. The direct writer's output is parsed frame by
 * frame against the MPEG-2 layer III header layout. The threaded writer must end its thread in two
 * cases: when it is closed before it runs, and when every write fails.
 */
package com.obralix.callrecorder.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp3DataWriteTest {
    private static final int RATE = 22050;
    // MPEG-2 layer III bitrates (kbps) by header index.
    private static final int[] KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodesOneSecondOfSineIntoMp3Frames() throws IOException {
        File file = new File(tmp.getRoot(), "call.mp3");
        // As RecAudio: 22050 Hz mono at 16 kbps, blocks of 220500 samples, read in small chunks.
        Mp3DataWrite writer = new Mp3DataWrite();
        writer.setAudioData((short) 1, (short) 1, RATE, (short) 16, 1000000, RATE * 2 * 5, file.getPath());
        short[] chunk = new short[1024];
        // Chunks of 1024 samples end with a partial one of 22050 - 21 × 1024 = 546 samples, so the
        // writer's buffering is fed uneven calls.
        for (int done = 0; done < RATE; ) {
            int n = Math.min(chunk.length, RATE - done);
            for (int i = 0; i < n; i++) {
                // The phase uses the absolute sample index done + i, so the tone carries on
                // without a jump at chunk boundaries.
                chunk[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (done + i) / RATE));
            }
            writer.writeData(chunk, n);
            done += n;
        }
        writer.closeFile();

        byte[] mp3 = Files.readAllBytes(file.toPath());
        assertTrue("file too small: " + mp3.length, mp3.length > 1500);
        int frames = 0, pos = 0;
        for (; pos < mp3.length; frames++) {
            int h1 = mp3[pos + 1] & 0xFF, h2 = mp3[pos + 2] & 0xFF;
            // The first byte and the top three bits of the second must all be ones, the 11-bit
            // frame sync; the mask 0xE drops the fourth bit, which belongs to the version field.
            assertEquals("sync at " + pos, 0xFFE, ((mp3[pos] & 0xFF) << 4) | (h1 >> 4 & 0xE));
            // Masking off the protection bit leaves sync, version bits 10 (MPEG-2) and layer bits
            // 01 (layer III), which together read 0xF2.
            assertEquals("MPEG-2 layer III", 0xF2, h1 & 0xFE);
            // Sample-rate index 0 means 22050 Hz for MPEG-2, which also makes RATE the right
            // divisor on the next line.
            assertEquals("22050 Hz", 0, h2 >> 2 & 3);
            // Frame length is 72000 × kbps / rate plus the padding bit, truncated by integer
            // division: index 2 is 16 kbps, and 72000 × 16 / 22050 = 52, so frames are 52 or 53
            // bytes.
            pos += 72000 * KBPS[h2 >> 4] / RATE + (h2 >> 1 & 1);
        }
        // Landing exactly on the file length proves there is no truncated frame or trailing data.
        assertEquals("whole frames", mp3.length, pos);
        // One second is about 38 frames of 576 samples, plus the encoder's delay flushed at close.
        assertTrue("frames: " + frames, frames >= 38);
    }

    @Test
    public void threadedWriterClosedBeforeItsThreadRunsEncodesTheQueuedSecondAndEnds() throws Exception {
        File file = new File(tmp.getRoot(), "call.mp3");
        // The overridden start() queues the data and closes before super.start() lets the thread
        // run. The file size check then shows the thread still encodes what was queued before it
        // ends.
        Mp3DataThreadWrite writer = new Mp3DataThreadWrite() {
            @Override
            public synchronized void start() {
                // The recording hands over its last second and closes before the encoder thread runs.
                writeData(sine(RATE), RATE);
                closeFile();
                super.start();
            }
        };
        writer.setAudioData((short) 1, (short) 1, RATE, (short) 16, 1000000, RATE * 2 * 5, file.getPath());
        // join returns after ten seconds even if the thread is still running, so isAlive is what
        // proves it finished.
        writer.join(10000);
        assertFalse(writer.isAlive());
        // About 38 frames of 52 bytes at 16 kbps.
        assertTrue("file too small: " + file.length(), file.length() > 1500);
    }

    @Test
    public void threadedWriterEndsOnAFailedWrite() throws Exception {
        // /dev/full opens but fails every write, as full storage does.
        Mp3DataThreadWrite writer = new Mp3DataThreadWrite();
        writer.setAudioData((short) 1, (short) 1, RATE, (short) 16, 1000000, RATE * 2 * 5, "/dev/full");
        // The failure happens on the encoder thread, so the only check is that the thread ends
        // within the timeout.
        writer.writeData(sine(RATE), RATE);
        writer.join(10000);
        assertFalse(writer.isAlive());
    }

    private static short[] sine(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return s;
    }
}
