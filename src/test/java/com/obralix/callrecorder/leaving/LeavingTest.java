/*
 * Robolectric tests for how MainActivity lets the user leave or hands over to other screens: the
 * back-key exit dialog, a rate prompt on every third back, navigation drawer items that start
 * other activities, a pro-version prompt driven by a stored launch count, the path taken when a
 * package named PRO is installed, and TestActivity's text. launch() sets MainActivity up and then
 * advances the main looper, so delayed startup work has run before a test acts. Started activities
 * are read from the shadow's queue, and pick() empties that queue first so it reads only what the
 * menu action started. setUp resets the SQLController singleton for each test.
 */
package com.obralix.callrecorder.leaving;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.autocallrecorder.TestActivity;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.lib.RateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Back key, exit dialog, rate prompt, drawer hand-overs, pro prompts, test screen. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
    /**
     * Package name that the full-version store link uses, and the name the installed-package test
     * registers.
     */
    private static final String PRO = "com.coolappoujdid.call.autocallrecorder.pro";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = SQLController.class.getDeclaredField("instance"); // the singleton outlives a test's app
        f.setAccessible(true);
        f.set(null, null);
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Advancing 500 ms lets startup work posted with a delay run before the test interacts.
        idle(500);
        return c;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due in that
        // window.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static AlertDialog backToExitDialog(MainActivity a) {
        // Keeping the dialog that was latest before the back press proves that the press showed a
        // new dialog and did not just leave an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != before && d.isShowing());
        return (AlertDialog) d;
    }

    @Test
    public void backShowsExitDialogYesClosesApp() {
        MainActivity a = launch().get();
        AlertDialog d = backToExitDialog(a);
        // The positive button confirms leaving.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish runs from posted work, so the looper must advance before the check.
        idle(200);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noKeepsAppAndTickedNeverShowAgainMakesNextBackClose() {
        MainActivity a = launch().get();
        AlertDialog d = backToExitDialog(a);
        // Ticks never-show-again before answering no, so the choice is stored while the app stays
        // open.
        d.findViewById(R.id.cb_never_show_again).performClick();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // The second back shows no new dialog, because the latest dialog is still the first one,
        // and it finishes the activity directly.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }

    /** Every third back until rated opens the rate screen; MainActivity closes when it returns. */
    @Test
    public void ratePromptOnThirdBackThenAppClosesOnReturn() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        for (int i = 0; i < 2; i++) {
            // The first two backs each show the exit dialog, are answered no, and start no other
            // activity.
            backToExitDialog(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        Dialog last = ShadowDialog.getLatestDialog();
        // The third back shows no dialog and starts the rate screen instead.
        a.onBackPressed();
        assertSame(last, ShadowDialog.getLatestDialog());
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        // Pausing and resuming stands in for coming back from the rate screen, and that return
        // finishes MainActivity.
        c.pause().resume();
        assertTrue(a.isFinishing());

        RateActivity h = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        // Tapping the five-star button opens the app's own store page.
        findButton(h.getWindow().getDecorView(), "5\u2605").performClick();
        assertEquals("market://details?id=com.obralix.callrecorder", shadowOf(h).getNextStartedActivity().getDataString());
        // A low score sends feedback mail to the caller's address; once rated, the prompt never returns.
        RateActivity r = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        // A second rate screen is built from the same intent, and its two-star button is tapped.
        findButton(r.getWindow().getDecorView(), "2\u2605").performClick();
        Intent mail = shadowOf(r).getNextStartedActivity();
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Call Recorder callrec2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A fresh launch after rating: three backs in a row must start nothing, because the prompt
        // is gone.
        MainActivity b = launch().get();
        for (int i = 0; i < 3; i++) {
            backToExitDialog(b).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void drawerItemsHandOver() {
        MainActivity a = launch().get();
        NavigationView nav = a.findViewById(R.id.navigation_view);
        // Each drawer item is checked by the data of the intent it started.
        assertEquals("market://details?id=com.obralix.callrecorder", pick(a, nav, R.id.action_rate_us).getDataString());
        assertEquals("market://details?id=" + PRO, pick(a, nav, R.id.action_full_version).getDataString());
        assertTrue(pick(a, nav, R.id.action_more_apps).getDataString().startsWith("market://search?q="));
        assertEquals("mailto:feedback@example.com", pick(a, nav, R.id.action_feedback).getDataString());
        Intent share = pick(a, nav, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share wraps a send intent in a chooser, and the shared text ends with the app's store
        // details path.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.obralix.callrecorder"));
    }

    /** The fifth launch (stored count 4) waits out the launch ad, then asks for the pro version. */
    @Test
    public void proPromptOkOpensStoreNoThanksStopsAsking() {
        // A stored count of 4 makes this launch the fifth, per the test's doc comment.
        storeLaunchCount(4);
        MainActivity a = launch().get();
        // Waiting 4500 ms lets the launch ad's delay pass so the prompt can appear.
        idle(4500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // OK dismisses the prompt and opens the store page of the PRO package.
        d.findViewById(R.id.btn_ok_dialog).performClick();
        assertFalse(d.isShowing());
        assertEquals("market://details?id=" + PRO, shadowOf(a).getNextStartedActivity().getDataString());

        storeLaunchCount(8); // "no thanks" stops the asking
        launch();
        idle(4500);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_dialog).performClick();
        // After "no thanks", a later multiple of four still gives a launch whose latest dialog
        // lacks the prompt's OK button.
        storeLaunchCount(12);
        launch();
        idle(4500);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_dialog));
    }

    @Test
    public void proInstalledSwitchesRecordingOffAndOpensPro() {
        // Registers a fake installed package under PRO with a launcher activity, so MainActivity
        // can find the pro version and resolve its main screen.
        PackageInfo pi = new PackageInfo();
        pi.packageName = PRO;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PRO;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName proMain = new ComponentName(PRO, PRO + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(proMain);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(proMain, filter);

        MainActivity a = launch().get();
        // Detecting the pro version turns off the stored allow-record flag.
        assertFalse(PreferencesUtils.getAllowRecord(app));
        Intent off = null;
        // The last broadcast with the record-all action is kept, which is the one sent during this
        // launch.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.coolappoujdid.call.autocallrecorder.RECORD_ALL_CALL".equals(i.getAction())) off = i;
        }
        // The default of true makes a broadcast without the extra fail this check.
        assertFalse(off.getBooleanExtra("IS_ENABLE", true));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog cannot be cancelled, so only its button leads on.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The positive button starts the pro package's main activity and finishes this one.
        assertEquals(proMain, shadowOf(a).getNextStartedActivity().getComponent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void testScreenOpens() {
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        // TestActivity's content view is a single TextView, read as the first child of the content
        // frame.
        TextView v = (TextView) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(t.getString(R.string.main_test_text), v.getText().toString());
    }

    private void storeLaunchCount(int n) {
        // Writes the launch counter straight into the app's preference file under the key the
        // prompt tests depend on.
        app.getSharedPreferences(PreferencesUtils.PREF_NAME, Context.MODE_PRIVATE).edit().putInt("PREF_KEY_STORE_NUMBER_CLOSE_APP", n).commit();
    }

    private static Intent pick(MainActivity a, NavigationView nav, int id) {
        // Pops every activity already started, so the read after the menu action returns only what
        // that action started.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        // Runs the drawer item as if it were tapped, without opening the drawer.
        nav.getMenu().performIdentifierAction(id, 0);
        idle(50);
        return shadowOf(a).getNextStartedActivity();
    }

    private static Button findButton(View v, String text) {
        // contentEquals compares the button's CharSequence text without turning it into a String
        // first.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        // Depth-first search that returns the first matching button, or null once every child has
        // been checked.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
