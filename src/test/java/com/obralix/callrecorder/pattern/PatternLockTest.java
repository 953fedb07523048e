/*
 * Robolectric tests for the pattern lock, which drive it through the same touch path a finger
 * uses. They cover PatternChangePassActivity in its create, change and remove modes, and
 * PatternUnlockActivity in front of MainActivity. Cells are numbered 0 to 8 row by row. at turns a
 * cell into the screen point at its centre, draw sends a down, moves and an up through those
 * points, and ok presses the confirm button. Results are read from three places: the hint
 * TextView, whether the activity is finishing, and the pattern string and enable flag that
 * PreferencesUtils stores. That string lists the cell digits in drawing order.
 */
package com.obralix.callrecorder.pattern;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PatternChangePassActivity;
import com.obralix.callrecorder.autocallrecorder.PatternUnlockActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.view.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.obralix.callrecorder.autocallrecorder.PatternChangePassActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pattern lock: drawing with touch events on the real PatternView of each screen. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetFlags() {
        // Static fields keep their values from one test to the next in the same JVM, so each test
        // resets them before any activity is built.
        PatternUnlockActivity.activitiesLaunched.set(0);
        MainActivity.isHomeClick = false;
        MainActivity.isScreenOn = false;
        MainActivity.isSubActivityBack = true;
    }

    private Activity open(String action) {
        Intent intent = new Intent(app, PatternChangePassActivity.class).putExtra("action", action);
        // setup() runs the activity through create, start and resume and makes it visible, so
        // PatternView has a size before draw checks it.
        return Robolectric.buildActivity(PatternChangePassActivity.class, intent).setup().get();
    }

    /** Down on the first cell's centre, a move through each next cell's centre, up on the last. */
    private static void draw(Activity a, int... cells) {
        PatternView v = a.findViewById(R.id.patternView);
        assertTrue("laid out", v.getWidth() > 0);
        // Only the first cell gets ACTION_DOWN and every later cell gets ACTION_MOVE; with a
        // single cell the down and the up land on the same point.
        for (int i = 0; i < cells.length; i++) v.dispatchTouchEvent(at(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells[i]));
        v.dispatchTouchEvent(at(v, MotionEvent.ACTION_UP, cells[cells.length - 1]));
    }

    private static MotionEvent at(PatternView v, int action, int cell) {
        // The grid is square, with a side equal to the view's shorter side, and it is centred in
        // the longer one. For a 480x800 view: size 160, x offset 0, y offset (800-480)/2 = 160, so
        // cell 5 (column 2, row 1) lands at x = 160*2.5 = 400, y = 160 + 160*1.5 = 400.
        float size = Math.min(v.getWidth(), v.getHeight()) / 3f;
        float x = (v.getWidth() - size * 3) / 2 + size * (cell % 3 + 0.5f);
        float y = (v.getHeight() - size * 3) / 2 + size * (cell / 3 + 0.5f);
        // Down time 0 and event time 10 are fixed, and meta state 0 means no modifier keys.
        return MotionEvent.obtain(0, 10, action, x, y, 0);
    }

    private static void ok(Activity a) {
        a.findViewById(R.id.pattern_ok).performClick();
    }

    private static void assertHint(Activity a, int res) {
        assertEquals(a.getString(res), ((TextView) a.findViewById(R.id.tv_pattern_state)).getText().toString());
    }

    private void store(String pattern) {
        // The pattern is written straight into preferences and the lock is enabled, so change,
        // remove and unlock tests start with a known pattern without drawing one first.
        PreferencesUtils.setPass(app, pattern);
        PreferencesUtils.setPassEnable(app, true);
    }

    private void assertStored(String pattern, boolean enabled) {
        assertEquals(pattern, PreferencesUtils.getPass(app));
        assertEquals(enabled, PreferencesUtils.getPassEnable(app));
    }

    @Test
    public void createTwoMatchingDrawingsStoresAndEnables() {
        Activity a = open(PASSCODE_ACTION_CREATE_NEW);
        // Top row left to right, then down the right column, which gives the stored string "01258"
        // once the second drawing matches.
        draw(a, 0, 1, 2, 5, 8);
        ok(a);
        assertHint(a, R.string.hint_confirm_pattern);
        draw(a, 0, 1, 2, 5, 8);
        ok(a);
        assertTrue(a.isFinishing());
        assertStored("01258", true);
    }

    @Test
    public void createRejectsEmptyOkAndDifferentSecondDrawing() {
        Activity a = open(PASSCODE_ACTION_CREATE_NEW);
        // OK with nothing drawn shows a toast and stays on the first step.
        ok(a);
        assertEquals(a.getString(R.string.set_pin_enterpassword_mess), ShadowToast.getTextOfLatestToast());
        assertHint(a, R.string.new_pattern_hint);
        draw(a, 6, 4, 2);
        ok(a);
        draw(a, 6, 4, 2, 5);
        ok(a);
        assertHint(a, R.string.unlock_pattern_hint_not_match);
        assertFalse(a.isFinishing());
        // After a mismatch nothing is saved and the lock stays disabled, so the stored value is
        // still the preferences' empty marker.
        assertStored(PreferencesUtils.PREF_NULL_VALUE, false);
        draw(a, 6, 4, 2); // the next try is still checked against the first drawing
        ok(a);
        assertStored("642", true);
    }

    @Test
    public void changeRefusesWrongOldThenTakesNewPattern() {
        store("0148");
        Activity a = open(PASSCODE_ACTION_CHANGE);
        // Change mode first asks for the old pattern; 0-1-4 is only a prefix of the stored 0148,
        // so it is rejected.
        draw(a, 0, 1, 4);
        ok(a);
        assertHint(a, R.string.unlock_pattern_hint_not_match);
        draw(a, 0, 1, 4, 8);
        ok(a);
        assertHint(a, R.string.new_pattern_hint);
        draw(a, 2, 4, 6);
        ok(a);
        draw(a, 2, 4, 6);
        ok(a);
        assertTrue(a.isFinishing());
        assertStored("246", true);
    }

    @Test
    public void removeNeedsTheOldPattern() {
        store("3456");
        Activity a = open(PASSCODE_ACTION_DESTROY);
        // This drawing differs from the stored 3456 only in its last cell, which is still enough
        // to refuse removal and leave the pattern and flag unchanged.
        draw(a, 3, 4, 5, 8);
        ok(a);
        assertFalse(a.isFinishing());
        assertStored("3456", true);
        draw(a, 3, 4, 5, 6);
        ok(a);
        assertTrue(a.isFinishing());
        assertStored(PreferencesUtils.PREF_NULL_VALUE, false);
    }

    @Test
    public void listOpensBehindUnlockScreenUntilTheRightDrawing() {
        store("0367");
        // With an enabled pattern stored, starting the list immediately asks for
        // PatternUnlockActivity; lockRequest takes that intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = lockRequest(main);
        // The list is paused before the lock screen is built, as it would be when a real activity
        // opens over it.
        main.pause();
        Activity lock = Robolectric.buildActivity(PatternUnlockActivity.class, next).setup().get();
        // The unlock screen checks the pattern when the finger lifts, without an OK button.
        draw(lock, 0, 3, 6);
        assertHint(lock, R.string.unlock_pattern_hint_not_match);
        // Back does not dismiss the lock screen, so the list stays hidden until the right pattern
        // is drawn.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        draw(lock, 0, 3, 6, 7);
        assertTrue(lock.isFinishing());
        // The list shows again without a new lock; a return from outside or screen-on asks again.
        main.resume();
        // Returning to the list right after a successful unlock must not start the lock again.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // A full stop and restart counts as coming back from outside, so lockRequest expects a new
        // lock intent.
        main.pause().stop().restart().start().resume();
        lockRequest(main);
        main.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the screen-on broadcast to the list's receiver before
        // the next intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        lockRequest(main);
    }

    private static Intent lockRequest(ActivityController<MainActivity> main) {
        // getNextStartedActivity removes the intent it returns; if nothing was started it returns
        // null, and the next line fails with a NullPointerException.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PatternUnlockActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The drawn string: cells in drawing order, each once, points between cells ignored. */
    @Test
    public void patternStringFollowsTheDrawnPath() {
        Activity a = open(PASSCODE_ACTION_CREATE_NEW);
        PatternView v = a.findViewById(R.id.patternView);
        assertEquals("", v.getPatternString());
        // The touch goes down on cell 8, the bottom-right corner.
        v.dispatchTouchEvent(at(v, MotionEvent.ACTION_DOWN, 8));
        // One move whose history crosses 7, 4, the gap between 4 and 5, and 8 again.
        MotionEvent move = at(v, MotionEvent.ACTION_MOVE, 7);
        // Action 0 is ACTION_DOWN, but these events are only used for their coordinates.
        MotionEvent c4 = at(v, 0, 4), c5 = at(v, 0, 5), c8 = at(v, 0, 8);
        // addBatch moves the event's current point into its history. The move therefore carries 7,
        // 4 and the 4–5 midpoint as history and 8 as its current point, and the view must read the
        // history to see cell 4.
        move.addBatch(20, c4.getX(), c4.getY(), 1, 1, 0);
        move.addBatch(30, (c4.getX() + c5.getX()) / 2, c4.getY(), 1, 1, 0);
        move.addBatch(40, c8.getX(), c8.getY(), 1, 1, 0);
        v.dispatchTouchEvent(move);
        v.dispatchTouchEvent(at(v, MotionEvent.ACTION_MOVE, 0));
        v.dispatchTouchEvent(at(v, MotionEvent.ACTION_UP, 0));
        // 8 is already in the path and the midpoint hits no cell, so both add nothing, and the
        // last move adds 0: 8, 7, 4, 0.
        assertEquals("8740", v.getPatternString());
    }
}
