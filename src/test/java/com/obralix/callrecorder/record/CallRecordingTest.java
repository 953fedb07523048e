/*
 * Drives whole calls through the app under Robolectric. Each test sets preferences and sends
 * phone-state and outgoing-call broadcasts through phone and send. send then creates, commands and
 * destroys the services those broadcasts start, keeping the live controllers in the running map
 * keyed by service class. A fake microphone installed by feed hands a fixed tone to the recorder's
 * thread, and the shared fed counter lets waitFor tell when every sample was consumed. Checks then
 * read the save folder, the call_table rows through SQLController, notifications and window views;
 * setUp resets static receiver and recorder state and empties the folder first.
 */
package com.obralix.callrecorder.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.AlertActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.callrecorder.RecAudio;
import com.obralix.callrecorder.callrecorder.RecordService;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.listener.FinishRecorderService;
import com.obralix.callrecorder.listener.PhonecallReceiver;
import com.obralix.callrecorder.service.RecordServiceDefault;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** A call's broadcasts reach the manifest's receiver; the services it starts are run as the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallRecordingTest.PlatformAudioManager.class, CallRecordingTest.PlatformWindowManager.class})
public class CallRecordingTest {
    /** The platform takes "KEY=VALUE" without the trailing ';' Robolectric's shadow insists on. */
    @Implements(AudioManager.class)
    public static class PlatformAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            // Appends the separator only when it is missing, so "a=b" reaches the shadow as "a=b;"
            // while "a=b;" passes unchanged.
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    /** From Android 8 the platform refuses an app's system window types but the overlay, and that without the grant. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class PlatformWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            int type = ((WindowManager.LayoutParams) params).type;
            // The overlay type is refused only while Settings.canDrawOverlays is false; every
            // other type at or above FIRST_SYSTEM_WINDOW is refused whatever the grant, and types
            // below it reach the shadow, which collects them for getViews.
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ? !Settings.canDrawOverlays(view.getContext())
                    : type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                throw new WindowManager.BadTokenException("permission denied for window type " + type);
            }
            super.addView(view, params);
        }
    }

    // Incoming number of every call here; the file-name, exclude-list and overlay checks compare
    // against it.
    private static final String NUM = "0912345678";
    private Application app;
    // Live service controllers keyed by service class, so a second start of the same class reaches
    // the same instance as it would on a device; only destroy removes an entry.
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    // Count of samples the fake microphone has served; it is written on the recorder's thread
    // inside feed and polled from the test thread, hence atomic.
    private final AtomicInteger fed = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Process-wide state of the app; a real process starts with these values.
        ReflectionHelpers.setStaticField(SQLController.class, "instance", null);
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "savedNumber", null);
        PhonecallReceiver.wrapperView = null;
        RecAudio.isRecording = -1;
        // Emptying the save folder lets onlyFile and assertNothingRecorded count just this test's
        // recordings.
        for (File f : files()) f.delete();
    }

    @After
    public void tearDown() {
        RecAudio.isRecording = -1;
        // Removes the fake microphone so a source installed by feed cannot serve a later test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void answeredIncomingCallIsRecordedAsMp3() throws Exception {
        // Extension code 4, which the name check below ties to .mp3.
        PreferencesUtils.setFileExtension(app, 4);
        // One second of tone at 22050 samples per second, which the frame count below assumes.
        feed(tone(22050));
        // RINGING then OFFHOOK with the same number makes an answered incoming call, which starts
        // RecordService.
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUM);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUM);
        assertTrue(running.containsKey(RecordService.class));
        // The encoder thread makes the file once it is set up.
        File mp3 = new File(PreferencesUtils.getCurrCallRecordObj(app).getPath());
        // Polls until every fed sample was read and the file has grown past a size threshold,
        // since the encoder writes on its own thread.
        waitFor(() -> fed.get() == 22050 && mp3.length() > 52 * 20);
        assertEquals(mp3, onlyFile());
        idle();
        // While recording, one notification is posted and the row's is_recoding flag reads 1;
        // hang-up must clear both.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals("1", row(mp3, "is_recoding"));

        // IDLE ends the call; send destroys RecordService and joins the recorder and encoder
        // threads, so the file is complete before it is read.
        phone(TelephonyManager.EXTRA_STATE_IDLE, NUM);
        assertFalse(running.containsKey(RecordService.class));
        assertTrue(mp3.getName(), mp3.getName().startsWith(NUM + "_") && mp3.getName().endsWith("_in.mp3"));
        // ~38 MPEG-2 layer III frames of 576 samples each hold the fed second of sound.
        assertTrue(mp3Frames(Files.readAllBytes(mp3.toPath())) >= 30);
        // call_type 0 marks the incoming call, as 1 marks the outgoing one in the WAV test.
        assertEquals("0", row(mp3, "call_type"));
        assertEquals("0", row(mp3, "is_recoding"));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void outgoingCallIsRecordedAsWavHoldingTheFedSamples() throws Exception {
        // Code 5 gives .wav, whose uncompressed bytes can be compared with the fed samples one by
        // one.
        PreferencesUtils.setFileExtension(app, 5);
        short[] samples = tone(3000);
        feed(samples);
        // The outgoing-call broadcast carries the number; the OFFHOOK after it has none, so the
        // receiver must take the number from this broadcast.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUM));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        waitFor(() -> fed.get() == samples.length);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        File wav = onlyFile();
        assertTrue(wav.getName(), wav.getName().endsWith("_out.wav"));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // WAV is little-endian with a 44-byte header and 16-bit samples: 3000 samples make 44 +
        // 6000 = 6044 bytes, so nothing but header and samples is written.
        assertEquals(44 + 2 * samples.length, b.capacity());
        // Offset 40 of the standard 44-byte header holds the data chunk's byte count.
        assertEquals(2 * samples.length, b.getInt(40));
        for (int i = 0; i < samples.length; i++) {
            assertEquals("sample " + i, samples[i], b.getShort(44 + 2 * i));
        }
        assertEquals("1", row(wav, "call_type"));
        assertEquals("0", row(wav, "is_recoding"));
    }

    @Test
    public void amrGoesThroughMediaRecorderServiceAndLeavesFileAndRow() {
        // Code 3 records .amr through RecordServiceDefault's MediaRecorder, so no samples are fed
        // and no thread is awaited.
        PreferencesUtils.setFileExtension(app, 3);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUM);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUM);
        // The file already exists once OFFHOOK has been handled.
        File amr = onlyFile();
        assertTrue(amr.getName(), amr.getName().endsWith("_in.amr"));
        assertEquals("1", row(amr, "is_recoding"));
        phone(TelephonyManager.EXTRA_STATE_IDLE, NUM);
        assertFalse(running.containsKey(RecordServiceDefault.class));
        assertTrue(amr.exists());
        assertEquals("0", row(amr, "is_recoding"));
    }

    @Test
    public void secondStartReleasesTheRunningRecorderAndEndsItsRow() {
        PreferencesUtils.setFileExtension(app, 3);
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUM);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUM);
        File amr = onlyFile();
        // The running controller is reused so the second start reaches the same service instance,
        // as a repeated startService would.
        ServiceController<? extends Service> c = running.get(RecordServiceDefault.class);
        // Captured before the second start so the first recorder's state can be checked
        // afterwards.
        MediaRecorder first = ReflectionHelpers.getField(c.get(), "recorder");
        // Start id 2 with a different number plays a second call arriving while the first still
        // records.
        c.withIntent(new Intent(app, RecordServiceDefault.class).putExtra("number_phone", "0987654321")).startCommand(0, 2);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertEquals("0", row(amr, "is_recoding"));
    }

    @Test
    public void unavailableStorageAlertIsShownForEveryCall() {
        // Unmounted storage makes every answered call raise the storage alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (int call = 0; call < 2; call++) {
            answeredCall(); // no overlay grant: the alert falls back to its activity (never created here, as if closed)
            Intent alert = shadowOf(app).getNextStartedActivity();
            // A missing start maps to null so the assertion fails with a message; checking it on
            // both calls shows the alert is not limited to the first.
            assertEquals(AlertActivity.class.getName(), alert == null ? null : alert.getComponent().getClassName());
        }
        // With the overlay grant the alert is added as a window instead, which
        // PlatformWindowManager would otherwise refuse.
        ShadowSettings.setCanDrawOverlays(true);
        answeredCall();
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
    }

    @Test
    public void excludedNumberIsNotRecordedInRecordAllMode() {
        // The stored entry has spaces, yet it must still match NUM.
        SQLController.getInstance(app).addExcludeNumber("091 234 5678");
        answeredCall();
        assertNothingRecorded();
    }

    @Test
    public void unlistedNumberIsNotRecordedInOnlyRecordMode() {
        // Only-record mode records listed numbers only, and NUM is not on the list.
        PreferencesUtils.setRecordAllCallsType(app, false);
        SQLController.getInstance(app).addOnlyRecordNumber("0987654321");
        answeredCall();
        assertNothingRecorded();
    }

    @Test
    public void nothingIsRecordedWhenRecordingIsNotAllowed() {
        PreferencesUtils.setAllowRecord(app, false);
        answeredCall();
        assertNothingRecorded();
    }

    @Test
    public void turningRecordAllOffStopsRunningRecording() throws Exception {
        PreferencesUtils.setFileExtension(app, 5);
        feed(tone(2000));
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUM);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUM);
        // Waits for all 2000 samples so the file length checked below is exact.
        waitFor(() -> fed.get() == 2000);
        assertTrue(running.containsKey(RecordService.class));

        // The settings screen's record-all broadcast; IS_ENABLE false must stop the running
        // recording at once.
        send(new Intent("com.coolappoujdid.call.autocallrecorder.RECORD_ALL_CALL").putExtra("IS_ENABLE", false));
        assertFalse(running.containsKey(RecordService.class));
        File wav = onlyFile();
        // 2000 samples at 2 bytes each after the 44-byte header give 4044 bytes.
        assertEquals(44 + 4000, wav.length());
        assertEquals("0", row(wav, "is_recoding"));
    }

    @Test
    public void overlayAfterCallShowsNumberAndFile() {
        // Gives every media source a 1000 ms duration so the overlay's player can prepare the
        // recording.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowSettings.setCanDrawOverlays(true);
        PreferencesUtils.setFileExtension(app, 3);
        // With this setting, hang-up starts FinishRecorderService, which shows the overlay.
        PreferencesUtils.saveShowDialogWhenFinishRecord(app, true);
        answeredCall();
        File amr = onlyFile();

        ServiceController<? extends Service> finish = running.get(FinishRecorderService.class);
        assertNotNull(finish);
        // The shadow collects views added through the service's window manager.
        ShadowWindowManagerImpl wm = Shadow.extract(finish.get().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, wm.getViews().size());
        View overlay = wm.getViews().get(0);
        assertEquals(NUM, ((TextView) overlay.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals(amr.getName(), ((TextView) overlay.findViewById(R.id.tv_name)).getText().toString());

        // Dismissed, the overlay's player stops updating its seek bar.
        overlay.findViewById(R.id.btn_dissmiss).performClick();
        destroy(FinishRecorderService.class);
        idle();
        // A zero next-task time means nothing remains scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // --- the phone's part ---

    private void answeredCall() {
        phone(TelephonyManager.EXTRA_STATE_RINGING, NUM);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUM);
        phone(TelephonyManager.EXTRA_STATE_IDLE, NUM);
    }

    // A null number leaves EXTRA_INCOMING_NUMBER out, as for the OFFHOOK and IDLE of an outgoing
    // call.
    private void phone(String state, String number) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        send(i);
    }

    /** Delivers a broadcast, then runs, commands and destroys services as the system would. */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Repeats until a pass finds nothing to do, because a service's command may start, stop or
        // stopSelf further services.
        for (boolean acted = true; acted; ) {
            // Idling first runs whatever the broadcast or earlier commands posted to the main
            // thread.
            idle();
            acted = false;
            // Each pass takes at most one start and one stop from the shadow's queues; later
            // passes pick up the rest.
            Intent start = shadowOf(app).getNextStartedService();
            Intent stop = shadowOf(app).getNextStoppedService();
            if (start != null) {
                acted = true;
                Class<? extends Service> cls = serviceClass(start);
                ServiceController<? extends Service> c = running.get(cls);
                // The service is created only on its first start; later starts go to the existing
                // instance.
                if (c == null) {
                    c = Robolectric.buildService(cls, start).create();
                    running.put(cls, c);
                }
                // Every delivery uses flags 0 and start id 1.
                c.withIntent(start).startCommand(0, 1);
            }
            // A stop for a class that is not running, such as one already destroyed, is dropped.
            if (stop != null && running.containsKey(serviceClass(stop))) {
                acted = true;
                destroy(serviceClass(stop));
            }
            // Iterates over a copy because destroy removes entries from running.
            for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
                // Services that called stopSelf are destroyed here, as the system would after
                // their command.
                if (shadowOf(running.get(cls).get()).isStoppedBySelf()) {
                    acted = true;
                    destroy(cls);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent i) {
        try {
            // The intent must name its component; the loaded class is the key into running.
            return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** onDestroy closes the recorder; its thread and the MP3 encoder's thread are then joined. */
    private void destroy(Class<?> cls) {
        ServiceController<? extends Service> c = running.remove(cls);
        // Read before destroy so the field can still be joined after onDestroy has run; only
        // RecordService is looked at.
        Object ra = cls == RecordService.class ? ReflectionHelpers.getField(c.get(), "ra") : null;
        c.destroy();
        try {
            // Joining makes the file complete before a test reads it; the timeouts keep a stuck
            // thread from hanging the run.
            if (ra != null) {
                ((Thread) ra).join(5000);
                Object writer = ReflectionHelpers.getField(ra, "dataWriter");
                // The writer is joined only when it is a Thread.
                if (writer instanceof Thread) {
                    ((Thread) writer).join(10000);
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The microphone: serves the samples once, then silence (no data). */
    private void feed(short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // p is how many samples were already served; with 3000 samples and size 1024,
                // reads return 1024, 1024, 952 and then 0.
                int p = fed.get(), n = Math.min(size, samples.length - p);
                if (n <= 0) {
                    try {
                        // Sleeping keeps the recorder's read loop from spinning once the samples
                        // run out.
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                System.arraycopy(samples, p, buf, off, n);
                fed.addAndGet(n);
                return n;
            }
        });
    }

    private static short[] tone(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // A 440 Hz sine sampled at 22050 Hz with amplitude 8000, well inside the 16-bit range.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050.0));
        }
        return s;
    }

    // --- checks ---

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 2000 polls of 10 ms, about 20 seconds; the condition is then checked once more
        // so a timeout fails with a message.
        for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private File[] files() {
        // listFiles returns null when the folder does not exist, which counts as no files.
        File[] f = new File(PreferencesUtils.getSaveLocation(app)).listFiles();
        return f == null ? new File[0] : f;
    }

    private File onlyFile() {
        assertEquals(1, files().length);
        return files()[0];
    }

    private void assertNothingRecorded() {
        // No service may be running, no file written and no row inserted.
        assertTrue(running.isEmpty());
        assertEquals(0, files().length);
        assertEquals("0", query("SELECT COUNT(*) FROM call_table"));
    }

    private String row(File file, String column) {
        // Rows are found by their link column, which holds the file's absolute path.
        return query("SELECT " + column + " FROM call_table WHERE link = ?", file.getAbsolutePath());
    }

    private String query(String sql, String... args) {
        SQLiteDatabase db = SQLController.getInstance(app).openDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            // Each query must return exactly one row; the finally block hands the database back
            // whether or not the assertions pass.
            assertEquals(sql, 1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            SQLController.getInstance(app).closeDatabase();
        }
    }

    /** Walks MPEG-2 layer III frame headers over the whole file and counts the frames. */
    private static int mp3Frames(byte[] b) {
        // MPEG-2 layer III bitrates in kbps, indexed by the top four bits of the header's third
        // byte.
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // MPEG-2 sample rates, indexed by the next two bits.
        int[] rates = {22050, 24000, 16000};
        int n = 0, i = 0;
        while (i < b.length) {
            // 0xFF then 0xF2 or 0xF3: frame sync, MPEG-2, layer III, with the protection bit
            // ignored.
            assertTrue("frame header at " + i, (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xFE) == 0xF2);
            // Frame length is 72000 × kbps / rate plus the padding bit; 32 kbps at 22050 Hz gives
            // 104 bytes, or 105 when padded.
            i += 72000 * kbps[(b[i + 2] >> 4) & 0xF] / rates[(b[i + 2] >> 2) & 3] + ((b[i + 2] >> 1) & 1);
            n++;
        }
        // The last frame must end exactly at the end of the file.
        assertEquals(b.length, i);
        return n;
    }
}
