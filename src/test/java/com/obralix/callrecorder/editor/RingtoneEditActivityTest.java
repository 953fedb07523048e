/*
 * Exercises the ringtone editor end to end under Robolectric. record() writes WAV or MP3 calls
 * through the app's writers and database, and open() starts the editor with the list's edit
 * intent. Helpers then type times and names and press buttons as a user would. Background loading
 * and saving are awaited by polling with the main looper idled. Saved files are compared byte for
 * byte with the source frame ranges they should hold, and each test starts from a cleared database
 * singleton and an empty contact list.
 */
package com.obralix.callrecorder.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.adapter.MainAdapter;
import com.obralix.callrecorder.autocallrecorder.PlayFileRecoderActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.callrecorder.FileHelper;
import com.obralix.callrecorder.callrecorder.IDataWriter;
import com.obralix.callrecorder.callrecorder.Mp3DataWrite;
import com.obralix.callrecorder.callrecorder.WavDataWrite;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.maker.CheapSoundFile;
import com.obralix.callrecorder.maker.RingtoneEditActivity;
import com.obralix.callrecorder.maker.WaveformView;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.model.GroupContactInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {
    private static final int RATE = 22050;
    private Application app;
    private int calls;
    private ActivityController<RingtoneEditActivity> editor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the private singleton by reflection makes the next getInstance build a
        // controller for this test's application, not one left from an earlier test.
        Field f = SQLController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // With an empty list no name counts as listed until a test loads the list itself.
        MainAdapter.lastLoadedContacts = new ArrayList<>();
    }

    @Test
    public void wavAndMp3OpenWithWaveformAndCaption() throws Exception {
        ContactInfo wav = record(".wav", 3);
        RingtoneEditActivity a = open(wav);
        // 16-bit mono at 22050 Hz is 352800 bit/s, shown as 352 kbps; 3.0 is the length in
        // seconds.
        assertTrue(text(a, R.id.info), text(a, R.id.info).startsWith("WAV, 22050 Hz, 352 kbps, 3.0"));
        assertEquals(wav.getFileName(), text(a, R.id.audio_name));
        WaveformView wave = a.findViewById(R.id.waveform);
        assertEquals(0, wave.getStart());
        assertEquals(wave.maxPos(), wave.getEnd()); // 15 s default, held to the 3 s file
        RingtoneEditActivity m = open(record(".mp3", 3));
        assertTrue(text(m, R.id.info), text(m, R.id.info).startsWith("MP3, 22050 Hz, 16 kbps, 3."));
    }

    @Test
    public void markersAndZoomMove() throws Exception {
        RingtoneEditActivity a = open(record(".wav", 3));
        WaveformView wave = a.findViewById(R.id.waveform);
        select(a, "0.50", "2.00");
        assertEquals(wave.secondsToPixels(0.5), wave.getStart());
        assertEquals(wave.secondsToPixels(2.0), wave.getEnd());
        int s = wave.getStart(), e = wave.getEnd();
        View start = a.findViewById(R.id.startmarker), end = a.findViewById(R.id.endmarker);
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(s + 1, wave.getStart()); // the start drags the selection along
        assertEquals(e + 1, wave.getEnd());
        // Dragging the end marker 5 pixels left, x 50 to 45, moves the end from e + 1 to e - 4.
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 5, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 45, 5, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 45, 5, 0));
        assertEquals(e - 4, wave.getEnd());
        a.findViewById(R.id.zoom_in).performClick();
        // One zoom in reaches level 2 and doubles every pixel position, so the editor opened at
        // level 1.
        assertEquals(2, wave.getZoomLevel());
        assertEquals(2 * (s + 1), wave.getStart());
        assertEquals(2 * (e - 4), wave.getEnd());
        a.findViewById(R.id.zoom_out).performClick();
        a.findViewById(R.id.zoom_out).performClick();
        assertEquals(0, wave.getZoomLevel());
        // Two zooms out from level 2 reach level 0, where the button is disabled; positions halve
        // with integer division.
        assertEquals((s + 1) / 2, wave.getStart());
        assertTrue(!a.findViewById(R.id.zoom_out).isEnabled());
    }

    @Test
    public void zoomOnAShortRecordingKeepsWaveformAndMarkersInView() throws Exception {
        RingtoneEditActivity a = open(record(".mp3", 3));
        WaveformView wave = a.findViewById(R.id.waveform);
        for (int zoom : new int[]{R.id.zoom_in, R.id.zoom_out}) {
            a.findViewById(zoom).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After each zoom the view is either at its left edge or scrolled no further than
            // keeps its centre on the waveform.
            assertTrue(wave.getOffset() + " of " + wave.maxPos(), wave.getOffset() == 0 || wave.getOffset() + wave.getWidth() / 2 <= wave.maxPos());
            assertTrue(wave.getOffset() < wave.getEnd());
            assertTrue(a.findViewById(R.id.startmarker).getAlpha() > 0 && a.findViewById(R.id.endmarker).getAlpha() > 0);
        }
    }

    @Test
    public void saveDialogIsWideEnoughForItsNameKindAndButtons() throws Exception {
        RingtoneEditActivity a = open(record(".wav", 1));
        a.findViewById(R.id.btn_save_preview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView save = d.findViewById(R.id.btn_save), cancel = d.findViewById(R.id.btn_cancel);
        // The Save label must fit within its button's width, and Cancel must not wrap.
        assertTrue(save.isShown() && save.getWidth() > save.getPaint().measureText(save.getText().toString()));
        assertEquals(1, cancel.getLineCount());
        android.widget.Spinner kind = d.findViewById(R.id.file_kind);
        assertEquals("Music", ((TextView) kind.getSelectedView()).getText().toString());
        assertTrue(kind.getSelectedView().getWidth() > 0);
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!d.isShowing());
    }

    @Test
    public void trimSavesExactlyTheKeptWavSamplesWhichOpenAgain() throws Exception {
        ContactInfo c = record(".wav", 3);
        File src = new File(c.getRecordPath());
        RingtoneEditActivity a = open(c);
        select(a, "0.50", "2.00");
        WaveformView wave = a.findViewById(R.id.waveform);
        // Pixel positions are turned into frame indices, the unit the editor cuts by.
        int s = frame(wave, wave.getStart()), e = frame(wave, wave.getEnd());
        File out = save(a, "cut");
        assertHolds(src, out, s, e - s);
        ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A WAV frame here is 2048 bytes, 1024 mono 16-bit samples, so e - s frames hold (e - s) ×
        // 2048 data bytes.
        int data = (e - s) * 2048; // RIFF and data sizes, mono, rate, 16 bits
        assertArrayEquals(new int[]{36 + data, data, 1, RATE, 16}, new int[]{h.getInt(4), h.getInt(40), h.getShort(22), h.getInt(24), h.getShort(34)});
        RingtoneEditActivity again = open(listed(out.getPath()));
        // Rounding the selection to whole frames leaves just under the selected 1.5 s, so the
        // reopened file reads 1.4 seconds.
        assertTrue(text(again, R.id.info), text(again, R.id.info).startsWith("WAV, 22050 Hz, 352 kbps, 1.4"));
    }

    @Test
    public void middleCopiesTheWholeMp3FramesAroundTheSelection() throws Exception {
        ContactInfo c = record(".mp3", 3);
        File src = new File(c.getRecordPath());
        RingtoneEditActivity a = open(c);
        select(a, "1.00", "2.00");
        // Middle mode keeps what lies outside the selection: frames 0 to s, then e to the end.
        a.findViewById(R.id.btn_middle).performClick();
        WaveformView wave = a.findViewById(R.id.waveform);
        int s = frame(wave, wave.getStart()), e = frame(wave, wave.getEnd()), n = frame(wave, wave.maxPos());
        // Ranges are (start, count) pairs: (0, s) then (e, n - e).
        assertHolds(src, save(a, "middle"), 0, s, e, n - e);
    }

    @Test
    public void duplicateWritesUpToTheEndThenAgainFromTheStart() throws Exception {
        ContactInfo c = record(".wav", 2);
        File src = new File(c.getRecordPath());
        RingtoneEditActivity a = open(c);
        select(a, "0.50", "1.00");
        // Duplicate mode writes from the start through e, then from s again to the end, so the
        // selection appears twice: ranges (0, e) and (s, n - s).
        a.findViewById(R.id.btn_duplicate).performClick();
        WaveformView wave = a.findViewById(R.id.waveform);
        int s = frame(wave, wave.getStart()), e = frame(wave, wave.getEnd()), n = frame(wave, wave.maxPos());
        assertHolds(src, save(a, "twice"), 0, e, s, n - s);
    }

    @Test
    public void aTakenNameIsRefusedOrMovedAside() throws Exception {
        ContactInfo c = record(".wav", 2);
        File src = new File(c.getRecordPath());
        ContactInfo gone = record(".wav", 1);
        // The list is loaded while the second recording still exists, so its row stays listed
        // after its file is deleted.
        MainAdapter.lastLoadedContacts = SQLController.getInstance(app).getAllContacts(); // as the list shows them
        assertTrue(new File(gone.getRecordPath()).delete());
        RingtoneEditActivity a = open(c);
        String goneName = gone.getFileName().replace(".wav", "");
        a.findViewById(R.id.btn_save_preview).performClick();
        name(goneName);
        // A name held by a listed row is refused even though its file is gone, and that file is
        // not recreated.
        assertEquals(a.getString(R.string.file_exist_mes), ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(gone.getRecordPath()).exists());
        // A name whose file is on disk is given the first free suffix; the old file stays.
        long before = src.length();
        File out = save(a, src.getName().replace(".wav", ""));
        assertEquals(src.getName().replace(".wav", "_1.wav"), out.getName());
        assertEquals(before, src.length());
    }

    @Test
    public void anEmptySelectionOrABlankNameSavesNothing() throws Exception {
        RingtoneEditActivity a = open(record(".wav", 1));
        int rows = rows().size();
        // Equal start and end leave no frames to save.
        select(a, "0.50", "0.50");
        a.findViewById(R.id.btn_save_preview).performClick();
        name("empty");
        // The error alert appears asynchronously, so it is awaited.
        await(() -> alert() != null);
        assertEquals(a.getString(R.string.too_small_error), shadowOf(alert()).getMessage().toString());
        assertTrue(!new File(PreferencesUtils.getSaveLocation(app), "empty.wav").exists());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.btn_save_preview).performClick();
        // A name of only spaces is rejected with no_unique_filename, and confirming that alert
        // closes the editor.
        name("   ");
        assertEquals(a.getString(R.string.no_unique_filename), shadowOf(alert()).getMessage().toString());
        okLeaves(a);
        // Neither attempt added a database row.
        assertEquals(rows, rows().size());
    }

    @Test
    public void anUnsupportedTypeShowsItsErrorAndLeaves() throws Exception {
        String path = FileHelper.getFilename(app, "0987654321", false, ".3gp");
        // The content is 2048 zero bytes; the expected error names the path's extension.
        Files.write(new File(path).toPath(), new byte[2048]);
        RingtoneEditActivity b = open(listed(path));
        assertEquals(b.getString(R.string.bad_extension_error) + " 3gp", shadowOf(alert()).getMessage().toString());
        okLeaves(b);
        // With an empty extension the editor reports that the file has none.
        path = FileHelper.getFilename(app, "0987654322", false, "");
        Files.write(new File(path).toPath(), new byte[2048]);
        RingtoneEditActivity c = open(listed(path));
        assertEquals(c.getString(R.string.no_extension_error), shadowOf(alert()).getMessage().toString());
        okLeaves(c);
    }

    @Test
    public void aSaveFailingWithoutMessageShowsTheWriteError() throws Exception {
        ContactInfo c = record(".wav", 2);
        RingtoneEditActivity a = open(c);
        File src = new File(c.getRecordPath()); // the recording shrinks while the editor is open
        // Cutting the file to 1000 bytes after it was loaded makes the later save fail, and the
        // test expects the generic write_error.
        Files.write(src.toPath(), Arrays.copyOf(Files.readAllBytes(src.toPath()), 1000));
        a.findViewById(R.id.btn_save_preview).performClick();
        name("short");
        await(() -> alert() != null);
        assertEquals(a.getString(R.string.write_error), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void previewInDuplicateModePlays() throws Exception {
        RingtoneEditActivity a = open(record(".wav", 2));
        // mPlayer may still be null right after open, so this waits up to 250 × 20 ms = 5 s for
        // it.
        for (int i = 0; i < 250 && field(a, "mPlayer") == null; i++) Thread.sleep(20);
        a.findViewById(R.id.btn_duplicate).performClick();
        a.findViewById(R.id.play_preview).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(a, "mPlayer")).getState());
    }

    @Test
    public void leavingStopsTheTimer() throws Exception {
        RingtoneEditActivity a = open(record(".wav", 1));
        // The controller kept by open() drives the activity through pause, stop and destroy.
        editor.pause().stop().destroy();
        // No pending post of mTimerRunnable may remain on mHandler after destroy.
        assertTrue(!((Handler) field(a, "mHandler")).hasCallbacks((Runnable) field(a, "mTimerRunnable")));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int frame(WaveformView wave, int pixels) {
        // Pixels convert to seconds at the current zoom, then to the frame index holding that
        // time.
        return wave.secondsToFrames(wave.pixelsToSeconds(pixels));
    }

    /** Types the start and end times into the screen's time fields. */
    private static void select(RingtoneEditActivity a, String start, String end) {
        EditText st = a.findViewById(R.id.starttext), et = a.findViewById(R.id.endtext);
        // Each field gets focus before its text changes; the idle afterwards applies posted
        // updates before the caller reads the waveform.
        st.requestFocus();
        st.setText(start);
        et.requestFocus();
        et.setText(end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Save, name it in FileSaveDialog, let the writing thread finish; returns the new file. */
    private File save(final RingtoneEditActivity a, final String name) throws Exception {
        a.findViewById(R.id.btn_save_preview).performClick();
        name(name);
        // Rows are counted after the save is confirmed, then the helper waits, up to about ten
        // seconds, for a new row from the writing thread.
        final int rows = rows().size();
        await(() -> rows().size() > rows);
        return new File(rows().get(0).getRecordPath()); // the newest row
    }

    /** A call recorded as the service does: FileHelper names it and adds the row, a writer fills it. */
    private ContactInfo record(String ext, double seconds) throws Exception {
        // calls++ gives each recording in a test a different number.
        String path = FileHelper.getFilename(app, "09876543" + calls++, true, ext);
        IDataWriter w = ext.equals(".wav") ? new WavDataWrite() : new Mp3DataWrite();
        w.setAudioData((short) 1, (short) 1, RATE, (short) 16, 1000000, RATE * 2 * 5, path);
        // Only the WAV writer is asked for a header first; the MP3 path never calls it.
        if (ext.equals(".wav")) w.writeHeader();
        short[] chunk = new short[1024];
        int total = (int) (seconds * RATE);
        for (int done = 0; done < total; done += chunk.length) {
            int n = Math.min(chunk.length, total - done);
            for (int i = 0; i < n; i++) {
                int t = done + i;
                // The amplitude steps every 2205 samples (0.1 s) through 1000, 4000, 7000 and
                // 10000, then repeats; for t = 4410, 4410 / 2205 % 4 = 2 gives 7000.
                chunk[i] = (short) ((1000 + 3000 * (t / 2205 % 4)) * Math.sin(2 * Math.PI * 440 * t / RATE));
            }
            w.writeData(chunk, n);
        }
        w.closeFile();
        // Returns the row the database now holds for this path, or null when none was added.
        return listed(path);
    }

    /** The list's rows, newest first, loaded as the list loads them. */
    private List<ContactInfo> rows() {
        SQLController sql = SQLController.getInstance(app);
        // Reloading by every distinct date picks up rows added since the last load before the
        // groups are flattened.
        sql.refreshDataFromSQL(sql.getDistinctDate().toArray(new String[0]));
        List<ContactInfo> all = new ArrayList<>();
        for (GroupContactInfo g : sql.getAllContacts()) all.addAll(g.getAllContacts());
        return all;
    }

    private ContactInfo listed(String path) {
        // Null when no row has this path.
        for (ContactInfo c : rows()) if (c.getRecordPath().equals(path)) return c;
        return null;
    }

    /** Types the name into the open FileSaveDialog and taps its Save. */
    private static void name(String name) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filename)).setText(name);
        d.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The new file holds exactly these (start, count) frame ranges of the source, one after the other. */
    private static void assertHolds(File src, File out, int... ranges) throws Exception {
        // MP3 frames vary in size, so their byte offsets come from the parsed source file.
        CheapSoundFile f = CheapSoundFile.create(src.getPath(), null);
        byte[] in = Files.readAllBytes(src.toPath()), got = Files.readAllBytes(out.toPath());
        boolean wav = src.getName().endsWith(".wav");
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        int frames = 0;
        for (int i = 0; i < ranges.length; i += 2) {
            // WAV frame k starts at 44 + k × 2048, so range (10, 30) covers bytes 20524 to 81964;
            // the last range's end is capped at the file length, since the final frame may be
            // partial.
            int from = wav ? 44 + ranges[i] * 2048 : f.getSeekableFrameOffset(ranges[i]);
            int to = wav ? Math.min(in.length, 44 + (ranges[i] + ranges[i + 1]) * 2048) : f.getSeekableFrameOffset(ranges[i] + ranges[i + 1]);
            want.write(in, from, to - from);
            frames += ranges[i + 1];
        }
        // WAV output is compared after its own 44-byte header, whose sizes differ from the
        // source's; MP3 output is compared whole.
        assertArrayEquals(want.toByteArray(), Arrays.copyOfRange(got, wav ? 44 : 0, got.length));
        // Reparsing the output checks that its frame count equals the sum of the range counts.
        assertEquals(frames, CheapSoundFile.create(out.getPath(), null).getNumFrames());
    }

    /** Opens the editor with the intent the list's "edit" builds, and lets the loading finish. */
    private RingtoneEditActivity open(ContactInfo info) throws Exception {
        // Registering the path with ShadowMediaPlayer, 3000 ms long with no preparation delay,
        // lets a MediaPlayer pointed at it prepare under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.getRecordPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent i = new Intent("android.intent.action.EDIT", Uri.parse(info.getRecordPath()));
        i.setClassName(app.getPackageName(), RingtoneEditActivity.class.getName());
        Bundle b = new Bundle();
        b.putSerializable(PlayFileRecoderActivity.CONTACT_INFO_DATA, info);
        i.putExtras(b);
        // The controller is kept in editor so a test can later drive the lifecycle.
        editor = Robolectric.buildActivity(RingtoneEditActivity.class, i).setup();
        final RingtoneEditActivity a = editor.get();
        // Loading ends in a filled caption, the activity finishing, or an error alert; any of the
        // three stops the wait.
        await(() -> !text(a, R.id.info).isEmpty() || a.isFinishing() || alert() != null);
        return a;
    }

    private static android.app.AlertDialog alert() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts, so one already dismissed reads as null.
        return d != null && d.isShowing() ? d : null;
    }

    private static void okLeaves(Activity a) {
        // Throws if no alert is showing.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, about ten seconds; timing out is not itself a
        // failure, so the caller's assertions report it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Each idle runs callbacks that background threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
