/*
 * Robolectric tests of the splash hand-over and MainActivity's recordings list, driven only
 * through its real views and menus. seed() stores a recording the way FileHelper does, with an
 * empty file in the save folder and a row through SQLController.addCall. start() launches
 * MainActivity and lets the main looper run for five seconds, so loads and reloads finish. Helpers
 * read rows by adapter position, find popup menus among WindowManagerGlobal's root views, and
 * query the database directly for counts. setUp resets the SQLController singleton and makes
 * AsyncTask work run inline, so each list load is done by the time the looper is idle.
 */
package com.obralix.callrecorder.main;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.autocallrecorder.SplashActivity;
import com.obralix.callrecorder.callrecorder.FileHelper;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.maker.RingtoneEditActivity;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.utils.FastScroller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and the recordings list, driven through MainActivity's real views. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    /**
     * Shared per test: start() replaces activity and controller, and some tests swap activity to
     * check a second list.
     */
    private Application app;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = SQLController.class.getDeclaredField("instance"); // a fresh database per test
        f.setAccessible(true);
        f.set(null, null);
        // Background AsyncTask work runs on the calling thread, so list loads complete while the
        // looper idles rather than on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A recording as FileHelper stores it: a row through SQLController.addCall and a file in the save folder. */
    private ContactInfo seed(String name, String number, boolean incoming, int important) throws Exception {
        File dir = new File(PreferencesUtils.getSaveLocation(app));
        dir.mkdirs();
        // nanoTime keeps file names unique when several recordings are seeded in the same
        // millisecond.
        File file = new File(dir, number + "_" + System.nanoTime() + (incoming ? "_in" : "_out") + ".mp3");
        // An empty file is enough for the list, the delete checks and the share URIs.
        new FileOutputStream(file).close();
        ContactInfo c = new ContactInfo();
        c.setPhoneState(1);
        c.setRecordPath(file.getAbsolutePath());
        c.setPhoneNumber(number);
        c.setName(name);
        c.setTimeInMilis(System.currentTimeMillis());
        c.setDate(new SimpleDateFormat("MM/dd/yy, h:mm aa", Locale.US).format(new Date()));
        c.setFileName(file.getName());
        c.setTime(new SimpleDateFormat("HH:mm").format(new Date()));
        // Per the ternary, 0 stands for incoming and 1 for outgoing.
        c.setCallType(incoming ? 0 : 1);
        c.setImportant(important);
        // addCall returns the new row id, kept on the contact so the tests can query and delete by
        // it.
        c.setId((int) SQLController.getInstance(app).addCall(c));
        return c;
    }

    private void idle() {
        // Five seconds covers the delayed startup work and the reload broadcasts these tests rely
        // on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.list_view);
    }

    private View row(int i) {
        // findViewByPosition gives null for a row that is not laid out, so the tests seed only as
        // many rows as fit on screen.
        return list().getLayoutManager().findViewByPosition(i);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        RecyclerView rv = list();
        // Walks every adapter position and reads each row's name as shown.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(row(i), R.id.tv_contact_name));
        }
        return out;
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private void click(int id) {
        clickIn(screen(), id);
    }

    private void clickIn(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static int resId(View row, int id) {
        // Reads back the resource id the icon's drawable was created from, so tests can tell which
        // icon a row shows.
        return shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int count(String sql, String... args) {
        SQLController db = SQLController.getInstance(app);
        try (Cursor c = db.openDatabase().rawQuery(sql, args)) {
            // -1 marks a query that returned no row, which no count or flag column yields.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            // closeDatabase runs even when the query fails, to balance the openDatabase call
            // above.
            db.closeDatabase();
        }
    }

    /** Opens the row's menu and taps an entry of the popup. */
    private String menu(int rowIndex, int entry) {
        // Tapping a row's menu area opens a popup in its own window, outside the activity's view
        // tree.
        clickIn(row(rowIndex), R.id.ll_item_menu);
        ListView lv = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View v = WindowManagerGlobal.getInstance().getRootView(name);
            // Descends through first children until a ListView or a leaf is reached, which finds
            // the popup's list inside its window.
            while (v instanceof ViewGroup && !(v instanceof ListView) && ((ViewGroup) v).getChildCount() > 0) {
                v = ((ViewGroup) v).getChildAt(0);
            }
            // The last shown ListView among the roots is the popup that is open.
            if (v instanceof ListView && v.isShown()) {
                lv = (ListView) v;
            }
        }
        // The label is read before the tap, so a test can see which wording an entry had before it
        // acted.
        String label = ((TextView) lv.getChildAt(entry)).getText().toString();
        lv.performItemClick(lv.getChildAt(entry), entry, entry);
        idle();
        return label;
    }

    private void tab(int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void startShowsEmptyViewWhenThereAreNoRecordings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        // The splash screen hands over to MainActivity and finishes itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // MainActivity is built from the splash screen's own intent, as a real start would do.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertEquals(View.VISIBLE, shown(R.id.empty_view));
        assertEquals(0, list().getAdapter().getItemCount());
        // With no tab chosen, the title is the all-calls title.
        assertEquals(activity.getString(R.string.menu_all_call_title), text(screen(), R.id.title));
    }

    @Test
    public void listShowsRecordingsByNameTodayAndCallType() throws Exception {
        String path = FileHelper.getFilename(app, "+1 555 0100", false, ".mp3"); // the recorder's own row
        new FileOutputStream(path).close();
        ContactInfo c = seed("Alice", "5550111", true, 0);
        // A duration of 65000 ms is 65 seconds, shown as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(c.getRecordPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        start();
        assertEquals(View.GONE, shown(R.id.empty_view));
        assertEquals(Arrays.asList("Alice", "Recoding.."), names()); // still being recorded
        String time = new SimpleDateFormat("h:mm aa", Locale.US).format(new Date());
        // A recording made today shows "Today," and the time instead of the full date.
        assertEquals("Today, " + time, text(row(0), R.id.tv_create_time));
        assertEquals("01:05", text(row(0), R.id.tv_call_duration));
        assertEquals(R.drawable.incoming, resId(row(0), R.id.image_call_type));
        assertEquals(R.drawable.outcoming, resId(row(1), R.id.image_call_type));
        // The recorder clears the flag when the recording ends; the list reloads when it comes back.
        controller.pause();
        // The id of the recording in progress is held in preferences and is used here to clear its
        // flag.
        SQLController.getInstance(app).updateIsRecoding((int) PreferencesUtils.getIdContactIsRecoding(app), false);
        controller.resume();
        idle();
        assertEquals(Arrays.asList("Alice", "+1 555 0100"), names());
    }

    @Test
    public void drawerTabsShowOnlyTheirCalls() throws Exception {
        seed("Out", "1001", false, 0);
        seed("In", "1002", true, 0);
        seed("InStar", "1003", true, 1);
        seed("OutStar", "1004", false, 1);
        start();
        // Newest first: seeded as Out, In, InStar, OutStar, so the rows come out reversed.
        assertEquals(Arrays.asList("OutStar", "InStar", "In", "Out"), names());
        tab(R.id.action_outgoing);
        // The outgoing tab keeps call type 1, starred or not.
        assertEquals(Arrays.asList("OutStar", "Out"), names());
        tab(R.id.action_incoming);
        assertEquals(Arrays.asList("InStar", "In"), names());
        tab(R.id.action_important);
        // The important tab keeps both starred rows, whatever their call type.
        assertEquals(Arrays.asList("OutStar", "InStar"), names());
        assertEquals(activity.getString(R.string.menu_important_title), text(screen(), R.id.title));
    }

    @Test
    public void searchFiltersByNameOrNumberAndKeepsTheFilterOverAReload() throws Exception {
        seed("Bob Smith", "2001", true, 0);
        seed("Carol", "2002", false, 0);
        seed("Bobby", "3003", true, 0);
        start();
        TextView search = activity.findViewById(R.id.edit_search);
        search.setText("BOB");
        idle();
        // The match ignores case: "BOB" finds both Bob Smith and Bobby, newest first.
        assertEquals(Arrays.asList("Bobby", "Bob Smith"), names());
        search.setText("200");
        idle();
        // "200" matches the numbers 2001 and 2002, but not 3003.
        assertEquals(Arrays.asList("Carol", "Bob Smith"), names());
        seed("Dave", "4004", false, 0);   // addCall broadcasts the reload
        seed("Eve", "2005", false, 0);
        idle();
        // After the reload the filter still applies: Eve (2005) matches, and Dave (4004) stays
        // hidden.
        assertEquals(Arrays.asList("Eve", "Carol", "Bob Smith"), names());
        clickIn(activity.findViewById(R.id.search_view), R.id.btn_del_search);
        // Clearing the search shows all five rows again.
        assertEquals(5, names().size());
    }

    @Test
    public void searchInAListKeepsToItsOwnTabWhileAnotherListShowsOtherCalls() throws Exception {
        seed("Out", "1101", false, 0);
        seed("In", "1102", true, 0);
        start();
        MainActivity first = activity;
        // A second MainActivity is started and switched to the outgoing tab, while the first stays
        // on all calls.
        start();
        tab(R.id.action_outgoing);
        activity = first;
        ((TextView) activity.findViewById(R.id.edit_search)).setText("1102");
        idle();
        // The first list filters within its own all-calls tab, so the incoming row is found.
        assertEquals(Arrays.asList("In"), names());
        clickIn(activity.findViewById(R.id.search_view), R.id.btn_del_search);
        // Clearing the search restores both rows, so the other list's tab change did not reach
        // this one.
        assertEquals(Arrays.asList("In", "Out"), names());
    }

    @Test
    public void aRecordingWithoutANameIsSearchedAndIndexed() throws Exception {
        seed(null, "1212", true, 0);
        seed("Nina", "3434", true, 0);
        start();
        FastScroller.SectionIndexer index = (FastScroller.SectionIndexer) list().getAdapter();
        // The section for Nina is N, and the nameless recording gets an empty section instead of
        // one built from a null name.
        assertEquals("N", index.getSectionForPosition(1));
        assertEquals("", index.getSectionForPosition(2));
        ((TextView) activity.findViewById(R.id.edit_search)).setText("121");
        idle();
        // A search by number finds the nameless row, whose name view shows its number.
        assertEquals(Arrays.asList("1212"), names());
    }

    @Test
    public void aClosedListNoLongerListensForReloads() throws Exception {
        // Nulling the static instance gives this test a new LocalBroadcastManager, so receivers
        // left by earlier tests' activities are not counted.
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance"); // earlier tests' lists aside
        f.setAccessible(true);
        f.set(null, null);
        start();
        controller.pause().stop().destroy();
        // sendBroadcast returns false when no receiver matches, which shows the destroyed list
        // unregistered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.EVENT_RELOAD_DATA)));
    }

    @Test
    public void starTogglesImportanceInTheDatabase() throws Exception {
        ContactInfo c = seed("Frank", "5005", true, 0);
        start();
        // Tapping the star writes the importance column of that row, which the query reads as
        // "importent".
        clickIn(row(0), R.id.ll_favorite);
        assertEquals(1, count("SELECT importent FROM call_table WHERE id = ?", "" + c.getId()));
        assertEquals(R.drawable.icons_star_active, resId(row(0), R.id.image_favorite));
        tab(R.id.action_important);
        assertEquals(Arrays.asList("Frank"), names());
        clickIn(row(0), R.id.ll_favorite);
        assertEquals(0, count("SELECT importent FROM call_table WHERE id = ?", "" + c.getId()));
        // Unstarring inside the important tab takes the row out of that tab and leaves the empty
        // view showing.
        assertEquals(0, names().size());
        assertEquals(View.VISIBLE, shown(R.id.empty_view));
    }

    @Test
    public void itemMenuDeletesAfterConfirmation() throws Exception {
        seed("Keep", "6001", true, 0);
        ContactInfo c = seed("Gone", "6002", true, 0);
        start();
        // Entry 0 is delete; row 0 is Gone, because the newest row comes first.
        menu(0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickIn(dialog.getWindow().getDecorView(), R.id.btn_cancel_dialog);
        // Cancelling the confirmation leaves both rows in the table.
        assertEquals(2, count("SELECT COUNT(*) FROM call_table"));
        menu(0, 0);
        dialog = ShadowDialog.getLatestDialog();
        clickIn(dialog.getWindow().getDecorView(), R.id.btn_ok_dialog);
        assertFalse(dialog.isShowing());
        assertEquals(1, count("SELECT COUNT(*) FROM call_table"));
        // Confirming removes the database row and deletes the recording's file.
        assertFalse(new File(c.getRecordPath()).exists());
        assertEquals(Arrays.asList("Keep"), names());
    }

    @Test
    public void itemMenuSharesCallsTogglesExclusionAndOpensTheEditor() throws Exception {
        ContactInfo c = seed("Henry", "7007", false, 0);
        start();
        menu(0, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps an ACTION_SEND intent in a chooser, with the recording as a file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + c.getRecordPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(0, 2);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Entry 2 calls the recording's number.
        assertEquals("tel:7007", call.getDataString());
        // While the number is not excluded, entry 3 reads as the exclude wording, and tapping it
        // adds the number to the exclude list.
        assertEquals(activity.getString(R.string.options_exclude_new), menu(0, 3));
        assertEquals(Arrays.asList("7007"), SQLController.getInstance(app).getExcludeNumberArr());
        // Once excluded, the entry reads as the include wording, and tapping it takes the number
        // back out.
        assertEquals(activity.getString(R.string.included_list_new), menu(0, 3));
        assertEquals(0, SQLController.getInstance(app).getExcludeNumberArr().size());
        menu(0, 4);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        // Entry 4 opens the editor, with the recording's path as the intent's data.
        assertEquals(c.getRecordPath(), edit.getDataString());
    }

    @Test
    public void selectAllThenDeleteRemovesRowsAndFiles() throws Exception {
        ContactInfo a = seed("Ivy", "8001", true, 0);
        ContactInfo b = seed("Jack", "8002", false, 0);
        start();
        // The delete button enters selection mode, which shows the action bar and a checkbox on
        // every row.
        click(R.id.btn_del);
        assertEquals(View.VISIBLE, shown(R.id.layout_delete_share));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.checkbox_selected).getVisibility());
        click(R.id.btn_del_share);   // nothing selected yet
        assertEquals(activity.getString(R.string.txt_choose_at_leat_one), ShadowToast.getTextOfLatestToast());
        // The check-all control selects every row, including the last one.
        click(R.id.ln_check);
        assertTrue(((android.widget.CheckBox) row(1).findViewById(R.id.checkbox_selected)).isChecked());
        click(R.id.btn_del_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation message carries the number of rows selected, here 2.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.mess_dialog).contains(": 2"));
        clickIn(dialog.getWindow().getDecorView(), R.id.btn_ok_dialog);
        assertEquals(0, count("SELECT COUNT(*) FROM call_table"));
        assertFalse(new File(a.getRecordPath()).exists());
        assertFalse(new File(b.getRecordPath()).exists());
        // After deleting, the list leaves selection mode and shows the empty view.
        assertEquals(View.GONE, shown(R.id.layout_delete_share));
        assertEquals(View.VISIBLE, shown(R.id.empty_view));
        click(R.id.btn_del);   // an empty list answers with a toast and stays out of the mode
        assertEquals(activity.getString(R.string.txt_empty_history_call), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(R.id.layout_delete_share));
    }

    @Test
    public void shareModeSharesTheTappedRowsAndCancelLeavesTheMode() throws Exception {
        seed("Kim", "9001", true, 0);
        ContactInfo b = seed("Lee", "9002", true, 0);
        seed("Max", "9003", true, 0);
        start();
        click(R.id.btn_share);
        // In share mode the action button is labelled share instead of delete.
        assertEquals(activity.getString(R.string.share), text(screen(), R.id.btn_del_share));
        row(1).performClick();
        row(2).performClick();
        // The rows are Max, Lee, Kim, so after the taps only row 1, Lee, stays selected.
        row(2).performClick();   // a second tap deselects
        idle();
        click(R.id.btn_del_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Only the still-selected recording is sent, as a file URI.
        assertEquals(Arrays.asList(Uri.fromFile(new File(b.getRecordPath()))),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Sharing ends the mode, just as deleting does.
        assertEquals(View.GONE, shown(R.id.layout_delete_share));
        click(R.id.btn_del);
        // Cancel leaves the mode and hides the checkboxes on every row.
        click(R.id.btn_cancel);
        assertEquals(View.GONE, shown(R.id.layout_delete_share));
        assertEquals(View.GONE, row(0).findViewById(R.id.checkbox_selected).getVisibility());
    }
}
