/*
 * Runs RecAudio as a thread against a shadowed microphone source and checks two endings. Closing
 * mid-recording must leave a WAV holding every sample the source handed out. A path whose
 * directory is missing must end the thread with a single broadcast. The static recording flag and
 * audio source are set in start() and setUp, and undone in tearDown.
 */
package com.obralix.callrecorder.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obralix.callrecorder.record.CallRecordingTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallRecordingTest.PlatformAudioManager.class)
public class RecAudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The recording thread adds to this count while the test thread reads it, hence atomic.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before
    public void setUp() {
        // A live microphone: each read takes 10 ms and brings 100 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                try {
                    // The sleep paces reads like real audio, so the test thread can close while
                    // reads are still arriving.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                served.addAndGet(100);
                return 100;
            }
        });
    }

    @After
    public void tearDown() {
        // isRecording is static, so without this reset one test's flag would carry into the next.
        RecAudio.isRecording = -1;
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void closeDuringACallKeepsEverySampleRead() throws Exception {
        File wav = new File(tmp.getRoot(), "call.wav");
        RecAudio ra = start(wav);
        // Waits at most 500 × 10 ms for 1000 samples, ten reads, before closing mid-stream.
        for (int i = 0; i < 500 && served.get() < 1000; i++) {
            Thread.sleep(10);
        }
        ra.close();
        ra.join(5000);
        // The size is 44 header bytes plus 2 bytes per 16-bit mono sample: 1000 served samples
        // give 2044 bytes.
        assertEquals(44 + 2 * served.get(), wav.length());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 holds the data chunk size, which must match the samples actually written.
        assertEquals(2 * served.get(), b.getInt(40));
    }

    @Test
    public void fileThatCannotBeOpenedIsReportedAsAFailedRecording() throws Exception {
        // The directory missing does not exist, so opening the file fails.
        RecAudio ra = start(new File(tmp.getRoot(), "missing/call.wav"));
        ra.join(5000);
        assertFalse(ra.isAlive());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("showDialogAleft", sent.get(0).getAction());
    }

    /** As RecordService: the flag is set to 0, then the thread starts. */
    private static RecAudio start(File file) {
        RecAudio ra = new RecAudio(RuntimeEnvironment.getApplication());
        ra.loadSettings(file.getPath());
        RecAudio.isRecording = 0;
        ra.start();
        return ra;
    }
}
