/*
 * Robolectric tests for the recording player, reached the way a user reaches it. record writes a
 * file under the save location, adds its call row through SQLController and tells
 * ShadowMediaPlayer the file lasts 60 s. openFromList builds MainActivity, optionally switches the
 * drawer tab, lays out the list, taps a row and builds PlayFileRecoderActivity from the intent
 * that tap started. Checks read the player's TextViews, reach the private mPlayer, handler and run
 * fields by reflection, and read the database or started intents. AsyncTask work runs inline on
 * the calling thread. The SQLController singleton is cleared after each test so the next one opens
 * the database again.
 */
package com.obralix.callrecorder.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PlayFileRecoderActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.maker.RingtoneEditActivity;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.model.GroupContactInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player, opened by a tap on a row of the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class PlayFileRecoderActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ArrayList<String> paths = new ArrayList<>();
    private ActivityController<MainActivity> main;
    private ActivityController<PlayFileRecoderActivity> playerCtl;
    private PlayFileRecoderActivity player;
    /**
     * A value of 0 leaves the list on its default view; any other value is a drawer menu id that
     * openFromList opens before the tap.
     */
    private int tab; // a drawer item to open before the tap; 0 stays on all calls

    @Before
    public void setUp() {
        // AsyncTasks started by the activities run straight away on the calling thread, so list
        // loading and database work finish before the next test line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // SQLController keeps a static instance; nulling it makes the next test create one for its
        // own application.
        Field f = SQLController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A finished recording as FileHelper stores it; the media framework knows it lasts 60 s. */
    private void record(String number, int minute) throws IOException {
        File dir = new File(PreferencesUtils.getSaveLocation(app));
        dir.mkdirs();
        // The name holds the number, the date with minute as its day digit, a fixed time and "in";
        // for example 5551 and 1 give 5551_2018_05_01_10_00_00_in.mp3. The "0" prefix only fits
        // minutes 1 to 9.
        File file = new File(dir, number + "_2018_05_0" + minute + "_10_00_00_in.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Exactly 2048 zero bytes, which the player shows as "2 kB".
            out.write(new byte[2048]);
        }
        ContactInfo c = new ContactInfo();
        c.setPhoneState(1);
        c.setRecordPath(file.getAbsolutePath());
        c.setPhoneNumber(number);
        c.setName("Ann " + number);
        // The date is the moment minute*60 000 ms after the epoch, formatted in the default time
        // zone, so two calls with the same minute get the same date string.
        c.setDate(new SimpleDateFormat("MM/dd/yy, h:mm aa", Locale.US).format(new Date(minute * 60_000L)));
        c.setFileName(file.getName());
        c.setTime("10:0" + minute);
        c.setCallType(0);
        SQLController.getInstance(app).addCall(c);
        // ShadowMediaPlayer answers for a data source only through registered info; this gives the
        // file a 60 000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(60_000, 0));
        // Inserting at 0 keeps paths in list order, so paths.get(i) is the file shown in row i.
        paths.add(0, file.getAbsolutePath()); // the list shows the newest row first
    }

    private RecyclerView list() {
        return main.get().findViewById(R.id.list_view);
    }

    /** Opens the list and taps its row at position, then opens the player the tap asked for. */
    private void openFromList(int position) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        if (tab != 0) ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(tab, 0);
        // Idling runs the work posted while the activity started or the tab switched, so the
        // adapter has its rows.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = list();
        // The list is measured and laid out at 480x1600 by hand; without that no row has a view
        // holder, and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = next(main.get(), PlayFileRecoderActivity.class.getName());
        playerCtl = Robolectric.buildActivity(PlayFileRecoderActivity.class, intent).setup();
        player = playerCtl.get();
    }

    private static Intent next(Activity a, String cls) {
        Intent i;
        // Each call removes one started intent. Intents for other classes are skipped, and running
        // out of intents reaches fail.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls)) return i;
        }
        fail("not started: " + cls);
        // Never reached after fail; the method still needs a return.
        return null;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Idling after the click runs anything it posted, such as loading the next file or a
        // toast.
        shadowOf(getMainLooper()).idle();
    }

    private ShadowMediaPlayer media() throws Exception {
        // mPlayer is private; its shadow exposes the player state and raw position.
        Field f = PlayFileRecoderActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) f.get(player));
    }

    private boolean playing() throws Exception {
        return media().getState() == ShadowMediaPlayer.State.STARTED;
    }

    private int importance(String path) {
        SQLController sql = SQLController.getInstance(app);
        // The grouped contacts are reloaded for every distinct date before the scan. -1 means no
        // row has that path, and otherwise the row's importance is returned.
        sql.refreshDataFromSQL(sql.getDistinctDate().toArray(new String[0]));
        for (GroupContactInfo g : sql.getAllContacts())
            for (ContactInfo c : g.getAllContacts()) if (c.getRecordPath().equals(path)) return c.getImportant();
        return -1;
    }

    @Test
    public void tapOnRowShowsDetailsAndPlays() throws Exception {
        record("5551", 1);
        record("5552", 2);
        // Row 1 is the older recording, 5551, because the list shows the newest first.
        openFromList(1);
        assertEquals("Ann 5551", text(R.id.tv_name));
        assertEquals("5551", text(R.id.tv_phone));
        assertEquals(new File(paths.get(1)).getName(), text(R.id.tv_file_name));
        assertEquals("2 kB", text(R.id.tv_file_size));
        assertEquals(paths.get(1), text(R.id.tv_file_path));
        // The registered 60 000 ms duration is shown as 01:00.
        assertEquals("01:00", text(R.id.duration_time));
        assertTrue(playing());
        // Advancing the main looper 5.5 s runs the progress updates. The elapsed label drops the
        // half second, and the bar must be within 150 ms of 5 500.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5_500));
        assertEquals("00:05", text(R.id.elapse_time));
        assertEquals(5_500, ((SeekBar) player.findViewById(R.id.progress_seekbar)).getProgress(), 150);
    }

    @Test
    public void pauseAndPlayAgain() throws Exception {
        record("5551", 1);
        openFromList(0);
        click(R.id.btn_play_pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, media().getState());
        click(R.id.btn_play_pause);
        assertTrue(playing());
    }

    @Test
    public void dragOnSeekBarSeeksThePlayer() throws Exception {
        record("5551", 1);
        openFromList(0);
        SeekBar bar = player.findViewById(R.id.progress_seekbar);
        // The touch falls at 75% of the track between the paddings, so the seek should land near
        // 0.75 * 60 000 = 45 000 ms; 1 000 ms of slack covers thumb and rounding effects.
        float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(45_000, media().getCurrentPositionRaw(), 1_000);
    }

    @Test
    public void nextAndPreviousWalkTheListAndStopAtItsEnds() throws Exception {
        record("5551", 1);
        record("5552", 2);
        record("5553", 3);
        openFromList(0);
        // Previous on the first row leaves the same file loaded.
        click(R.id.btn_play_previous); // already the first row
        assertEquals(paths.get(0), text(R.id.tv_file_path));
        click(R.id.btn_play_next);
        assertEquals(paths.get(1), text(R.id.tv_file_path));
        assertEquals("Ann 5552", text(R.id.tv_name));
        assertTrue(playing());
        click(R.id.btn_play_next);
        // The second next is on the last row and leaves the third file in place.
        click(R.id.btn_play_next); // already the last row
        assertEquals(paths.get(2), text(R.id.tv_file_path));
        click(R.id.btn_play_previous);
        assertEquals(paths.get(1), text(R.id.tv_file_path));
    }

    @Test
    public void nextMovesWithinTheOnlyGroupOfATab() throws Exception {
        record("5551", 1);
        // The same minute gives the same date string.
        record("5552", 1); // the same date: the incoming tab holds both in one group
        tab = R.id.action_incoming;
        openFromList(0);
        click(R.id.btn_play_next);
        assertEquals(paths.get(1), text(R.id.tv_file_path));
    }

    @Test
    public void leavingAfterAFileFailedToLoadStopsTheProgressLoop() throws Exception {
        record("5551", 1);
        record("5552", 2);
        // Loading the second file throws, so next leaves the player on a file that failed to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(paths.get(1)), new IOException("bad file"));
        openFromList(0);
        click(R.id.btn_play_next);
        playerCtl.pause().stop().destroy();
        Field handler = PlayFileRecoderActivity.class.getDeclaredField("handler"), run = PlayFileRecoderActivity.class.getDeclaredField("run");
        handler.setAccessible(true);
        run.setAccessible(true);
        // After destroy, the progress runnable must no longer be queued on the activity's handler.
        assertFalse(((Handler) handler.get(player)).hasCallbacks((Runnable) run.get(player)));
    }

    @Test
    public void starWritesImportanceBothWays() throws Exception {
        record("5551", 1);
        openFromList(0);
        click(R.id.layout_favorite);
        // The star sets the row's importance to 1, and a second tap sets it back to 0.
        assertEquals(1, importance(paths.get(0)));
        click(R.id.layout_favorite);
        assertEquals(0, importance(paths.get(0)));
    }

    @Test
    public void deleteAfterConfirmationRemovesRowAndFileAndLeaves() throws Exception {
        record("5551", 1);
        record("5552", 2);
        openFromList(0);
        click(R.id.image_del);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the dialog's OK button starts the delete.
        dialog.findViewById(R.id.btn_ok_dialog).performClick();
        assertFalse(new File(paths.get(0)).exists());
        // -1 from importance means the database row for that path is gone.
        assertEquals(-1, importance(paths.get(0)));
        assertTrue(player.isFinishing());
        // Resuming the list makes it reload, after which only the other recording remains.
        main.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void cancelledDeleteKeepsRowAndFile() throws Exception {
        record("5551", 1);
        openFromList(0);
        click(R.id.image_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_dialog).performClick();
        assertTrue(new File(paths.get(0)).exists());
        // Importance 0 rather than -1 shows the row is still in the database.
        assertEquals(0, importance(paths.get(0)));
        assertFalse(player.isFinishing());
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        record("5551", 1);
        openFromList(0);
        click(R.id.image_upload);
        // Share starts a chooser that wraps an ACTION_SEND whose stream is a file Uri of the
        // recording.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(paths.get(0))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editOpensTheEditorWithTheSameRecording() throws Exception {
        record("5551", 1);
        openFromList(0);
        click(R.id.image_edit_file);
        Intent edit = next(player, RingtoneEditActivity.class.getName());
        // The editor receives the raw path as its data and the same ContactInfo as a serializable
        // extra.
        assertEquals(paths.get(0), edit.getData().toString());
        ContactInfo sent = (ContactInfo) edit.getSerializableExtra(PlayFileRecoderActivity.CONTACT_INFO_DATA);
        assertEquals(paths.get(0), sent.getRecordPath());
    }

    @Test
    public void fileThatCannotBeLoadedShowsToast() throws Exception {
        record("5551", 1);
        ShadowMediaPlayer.addException(DataSource.toDataSource(paths.get(0)), new IOException("bad file"));
        openFromList(0);
        // The failure shows a toast as soon as the player opens. After the reset, the second
        // assertion can only pass if pressing play shows the toast again.
        assertEquals(app.getString(R.string.fail_to_load_file), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.btn_play_pause);
        assertEquals(app.getString(R.string.fail_to_load_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringingPhoneAndLostAudioFocusPause() throws Exception {
        record("5551", 1);
        openFromList(0);
        // Setting the call state to ringing notifies the player's phone-state listener, which
        // pauses playback.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5559");
        assertEquals(ShadowMediaPlayer.State.PAUSED, media().getState());
        click(R.id.btn_play_pause); // playing again takes audio focus again, as the first start did
        assertTrue(playing());
        // The listener from the most recent audio focus request gets a focus loss, which must
        // pause playback again.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, media().getState());
    }
}
