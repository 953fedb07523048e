/*
 * Robolectric tests that drive the folder tree screen over the emulated external storage
 * directory, then check the recording location that PreferencesUtils stores. setUp builds a fixed
 * set of entries, clears static state that outlives a single test, and resets the SQLController
 * singleton. Helpers walk the view hierarchy to collect the visible node labels, tap a node by
 * label prefix, and press OK. Assertions then read the saved location, the list of earlier
 * locations and the file names FileHelper produces. A folder node appears only after its parent is
 * expanded, so each choice taps internal storage first and then each folder down the path.
 */
package com.obralix.callrecorder.folder;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.callrecorder.FileHelper;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.model.GroupContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Choosing where recordings are saved, through the folder tree screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveLocationTest {
    /**
     * Application that the preference reads and writes go through, so each test sees the values
     * the screen saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of every folder the tests create, and the path that the internal storage node shows in
     * the status bar.
     */
    private final File ext = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        // The tree gets two visible top-level folders, Alarms and Music, with one nested folder
        // under Music.
        new File(ext, "Music/Rock").mkdirs();
        new File(ext, "Alarms").mkdirs();
        // The hidden folder and the plain file give the listing something it must leave out.
        new File(ext, ".hidden").mkdirs();
        new File(ext, "note.txt").createNewFile();
        UtilsFun.storageTime = null; // storage figures and the card path outlive a test in the process
        UtilsFun.pathExtSDCard = null;
        MainActivity.isSubActivityBack = true;
        // Reflection nulls the private static field, so the next getInstance call builds a new
        // controller for this test's application.
        Field f = SQLController.class.getDeclaredField("instance"); // so does the singleton
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * setup runs the activity through create, start and resume, so the tree is laid out before any
     * tap.
     */
    private TreeViewActivity open() {
        return Robolectric.buildActivity(TreeViewActivity.class).setup().get();
    }

    /** The tree's node label views as shown, top to bottom. */
    private static List<TextView> nodes(View v, List<TextView> out) {
        // Only shown label views are kept, so children of a collapsed node drop out, and the
        // depth-first walk yields the nodes in screen order.
        if (v.getId() == R.id.node_value && v.isShown()) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) nodes(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> labels(TreeViewActivity a) {
        List<String> out = new ArrayList<>();
        // Label texts of every visible node, starting from the root node of the tree container.
        for (TextView t : nodes(a.findViewById(R.id.container), new ArrayList<TextView>())) out.add(text(t));
        return out;
    }

    /** Taps the first node whose label starts with the given text. */
    private static void tap(TreeViewActivity a, String label) {
        View v = null;
        // The v == null test keeps the first match, so a prefix shared by later nodes never
        // overrides an earlier one.
        for (TextView t : nodes(a.findViewById(R.id.container), new ArrayList<TextView>())) if (v == null && text(t).startsWith(label)) v = t;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Opens the screen, taps storage and then the given folders, and presses OK. */
    private TreeViewActivity choose(String... path) {
        TreeViewActivity a = open();
        // Expands internal storage first, because its subfolders are not in the tree until then.
        tap(a, a.getString(R.string.internal_storage));
        for (String name : path) tap(a, name);
        // OK saves the folder that the taps last selected.
        a.findViewById(R.id.btn_ok_folder).performClick();
        return a;
    }

    private String location() {
        return PreferencesUtils.getSaveLocation(app);
    }

    private String path(String sub) {
        return new File(ext, sub).getPath();
    }

    @Test
    public void opensWithStorageAndTappingAFolderListsItsSubfolders() {
        TreeViewActivity a = open();
        List<String> shown = labels(a); // the host offers a second files dir as the SD card
        assertTrue(shown.get(0).startsWith(a.getString(R.string.internal_storage)));
        assertTrue(shown.get(1).startsWith(a.getString(R.string.sd_card)));
        tap(a, a.getString(R.string.internal_storage));
        // Index 0 is the storage node, so its children sit at 1 and 2, in alphabetical order.
        assertEquals(Arrays.asList("Alarms", "Music"), labels(a).subList(1, 3)); // no hidden folder, no file
        assertEquals(ext.getPath(), text(a.findViewById(R.id.status_bar)));
        new File(ext, "Music/Jazz").mkdirs(); // read fresh from the disk on each expansion
        tap(a, "Music");
        // After expanding Music the order is storage, Alarms, Music, Jazz, Rock, which puts
        // Music's children at indices 3 and 4.
        assertEquals(Arrays.asList("Jazz", "Rock"), labels(a).subList(3, 5));
        assertEquals(path("Music"), text(a.findViewById(R.id.status_bar)));
        assertTrue(a.findViewById(R.id.lnl_status_bar).isShown());
        assertEquals(a.getString(R.string.choose), text(a.findViewById(R.id.btn_ok_folder)));
        // A second tap on an expanded folder collapses it and hides its children again.
        tap(a, "Music");
        assertFalse(labels(a).contains("Rock"));
    }

    @Test
    public void okSavesKeepsThePreviousFolderAndNewRecordingsGoThere() throws Exception {
        TreeViewActivity a = choose("Music");
        // Choosing Music saves Music/CallRecorders, and that subfolder is created on disk.
        assertEquals(path("Music/CallRecorders"), location());
        assertTrue(new File(location()).isDirectory());
        // After saving, the confirmation dialog shows the stored path, and closing it finishes the
        // screen.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(location(), text(d.findViewById(R.id.tv_path_folder)));
        d.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing());
        // New recording names are built inside whatever location is currently saved.
        String first = FileHelper.getFilename(app, "5550100", true, ".mp3");
        assertTrue(first.startsWith(location() + "/"));
        new File(first).createNewFile();

        choose("Alarms");
        assertEquals(path("Alarms/CallRecorders"), location());
        // The earlier choice moves into the history list when a new folder is saved.
        assertEquals(path("Music/CallRecorders"), PreferencesUtils.getArrayPathOld(app));
        String second = FileHelper.getFilename(app, "5550101", false, ".mp3");
        assertTrue(second.startsWith(location() + "/"));
        new File(second).createNewFile();
        SQLController sql = SQLController.getInstance(app); // the list still shows the earlier folder's recording
        // Reloads the list for every distinct date, so rows stored under both folders are read
        // back.
        sql.refreshDataFromSQL(sql.getDistinctDate().toArray(new String[0]));
        List<String> listed = new ArrayList<>();
        for (GroupContactInfo g : sql.getAllContacts()) listed.add(g.getAllContacts().get(0).getRecordPath());
        assertTrue(listed.containsAll(Arrays.asList(first, second)));

        a = open();
        // The default button resets the location to CallRecorders directly under storage and
        // closes the screen.
        a.findViewById(R.id.btn_defaul_folder).performClick();
        assertEquals(path("CallRecorders"), location());
        assertTrue(a.isFinishing());
    }

    @Test
    public void uncreatableFolderShowsCannotCreateAndSavesNothing() throws Exception {
        TreeViewActivity a = open();
        tap(a, a.getString(R.string.internal_storage));
        tap(a, "Alarms");
        File alarms = new File(ext, "Alarms"); // replaced by a file after it was listed
        alarms.delete();
        alarms.createNewFile();
        // OK on a path that is now a plain file cannot create CallRecorders under it.
        a.findViewById(R.id.btn_ok_folder).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog puts the error text where the path would go and hides the extra line.
        assertEquals(a.getString(R.string.can_not_creat_folder), text(d.findViewById(R.id.tv_path_folder)));
        assertEquals(View.GONE, d.findViewById(R.id.tv_gone).getVisibility());
        // The stored location stays at the default, and the screen stays open so the user can pick
        // again.
        assertEquals(path("CallRecorders"), location());
        assertFalse(a.isFinishing());
    }

    @Test
    public void callRecordersIsAppendedOnce() {
        // The chosen folder is already named CallRecorders, so the saved path must not gain a
        // second CallRecorders level.
        new File(ext, "Music/CallRecorders").mkdirs();
        choose("Music", "CallRecorders");
        assertEquals(path("Music/CallRecorders"), location());
    }

    /** History: newest first, the chosen folder taken out, at most three entries. */
    @Test
    public void historyKeepsAtMostThreeWithoutTheChosenFolder() {
        String[] p = new String[5];
        for (int i = 0; i < 5; i++) {
            new File(ext, "F" + i).mkdirs();
            // p holds the CallRecorders path under each of the five folders F0 to F4.
            p[i] = path("F" + i + "/CallRecorders");
        }
        // Seeds a history of p0;p1;p2 and makes p3 the current location.
        PreferencesUtils.setArrayPathOld(app, p[0] + ";" + p[1] + ";" + p[2]);
        PreferencesUtils.savePathLocation(app, p[3]);
        choose("F4");
        // The old current location p3 goes in front, giving p3;p0;p1;p2, and the cap of three
        // drops p2.
        assertEquals(p[3] + ";" + p[0] + ";" + p[1], PreferencesUtils.getArrayPathOld(app));
        choose("F0");
        // p4 goes in front, giving p4;p3;p0;p1; p0 is removed because it is the new choice,
        // leaving p4;p3;p1.
        assertEquals(p[4] + ";" + p[3] + ";" + p[1], PreferencesUtils.getArrayPathOld(app));
        assertEquals(p[0], location());
    }
}
