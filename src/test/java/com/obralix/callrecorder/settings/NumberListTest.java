/*
 * Drives the number lists through the settings screen and the list activity, then checks that the
 * app's phone receiver starts RecordService only for calls the lists and switches allow. Calls are
 * played by broadcasts: dial hangs up, then sends the outgoing-call and OFFHOOK broadcasts, and
 * services drains the started-service queue so each result holds only what that call started.
 * Services are never run here; the started intents and their commandType extra are the evidence.
 * The database singleton is reset and the phone set idle before every test.
 */
package com.obralix.callrecorder.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.BlackAndWhiteListActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.autocallrecorder.SettingActivity;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.model.CallRecordObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The number lists, and the recorder (the manifest's PhonecallReceiver) obeying the settings. */
@RunWith(RobolectricTestRunner.class)
public class NumberListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabaseMountedStorageNoCall() throws Exception {
        java.lang.reflect.Field f = SQLController.class.getDeclaredField("instance"); // outlives a test's app
        f.setAccessible(true);
        f.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sends IDLE so the receiver starts each test with no call, and drains services left over
        // from earlier tests.
        hangUp();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    private List<String> hangUp() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        return services();
    }

    /** Services started since the last call, as "Class:commandType". */
    private List<String> services() {
        List<String> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // The regex keeps only the simple class name, and a missing commandType reads as 0;
            // the tests expect 2 when a call's recording starts and 3 when a switch stops it.
            out.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + i.getIntExtra("commandType", 0));
        }
        return out;
    }

    /** Ends any call, dials a number and lets it be answered; returns the services started for it. */
    private List<String> dial(String number) {
        // Hanging up first makes OFFHOOK a new call and drains earlier services, so the result
        // covers only this call.
        hangUp();
        // The number comes from the outgoing-call broadcast; the OFFHOOK after it carries none.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        idle();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        return services();
    }

    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void click(SettingActivity s, int id) {
        s.findViewById(id).performClick();
        idle();
    }

    private BlackAndWhiteListActivity openListFromSettings() {
        SettingActivity s = settings();
        click(s, R.id.ll_ignore_list);
        // Built from the intent the settings screen started, so the list activity gets whatever
        // extras that screen set.
        return Robolectric.buildActivity(BlackAndWhiteListActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    private void add(BlackAndWhiteListActivity a, String number) {
        ((EditText) a.findViewById(R.id.edt_number)).setText(number);
        a.findViewById(R.id.btn_add_number).performClick();
    }

    private List<String> shown(BlackAndWhiteListActivity a) {
        ListView list = a.findViewById(R.id.list_numbers);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((String) list.getAdapter().getItem(i));
        return out;
    }

    @Test
    public void excludeListAddsRemovesAndRefusesEmpty() {
        BlackAndWhiteListActivity a = openListFromSettings();
        // Whitespace only is refused with a toast and adds nothing, as the list check below shows.
        add(a, "   ");
        assertEquals(a.getString(R.string.msg_enter_number), ShadowToast.getTextOfLatestToast());
        add(a, "555 0101");
        add(a, "555 0202");
        assertEquals(Arrays.asList("555 0101", "555 0202"), shown(a));
        // The shown list must match the stored exclude list, in the same order.
        assertEquals(shown(a), SQLController.getInstance(a).getExcludeNumberArr());

        ListView list = a.findViewById(R.id.list_numbers);
        // Measuring and laying out the list makes it create row views, which getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.btn_remove_number).performClick();
        assertEquals(Arrays.asList("555 0202"), shown(a));
        assertEquals(shown(a), SQLController.getInstance(a).getExcludeNumberArr());
    }

    @Test
    public void recorderSkipsExcludedNumbersInRecordAllMode() {
        BlackAndWhiteListActivity a = openListFromSettings();
        add(a, "+1 (555) 0101");
        // The same number written with a plus, spaces and brackets still counts as excluded.
        assertEquals("excluded, written another way", Arrays.asList(), dial("+15550101"));
        // An unlisted number is recorded, with commandType 2.
        assertEquals(Arrays.asList("RecordService:2"), dial("5550202"));
    }

    @Test
    public void onlyRecordModeListsAndRecordsOnlyItsNumbers() {
        PreferencesUtils.setRecordAllCallsType(app, false);
        BlackAndWhiteListActivity a = openListFromSettings();
        // In only-record mode the list screen's title changes and added numbers go to the
        // only-record list, not the exclude list.
        assertEquals(a.getString(R.string.some_numbers_list), a.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getTitle());
        add(a, "5550101");
        assertEquals(Arrays.asList("5550101"), SQLController.getInstance(a).getOnlyRecordNumberArr());
        assertTrue(SQLController.getInstance(a).getExcludeNumberArr().isEmpty());
        // Only the listed number starts a recording.
        assertEquals(Arrays.asList(), dial("5550202"));
        assertEquals(Arrays.asList("RecordService:2"), dial("5550101"));
    }

    @Test
    public void switchesTurnedOffInSettingsStopTheRecordingOfThatCall() {
        SettingActivity s = settings();
        assertEquals(Arrays.asList("RecordService:2"), dial("5550101"));
        // Turning the incoming switch off during an outgoing call starts nothing.
        click(s, R.id.layout_record_in_call);
        assertEquals("an outgoing call ignores the incoming switch", Arrays.asList(), services());
        click(s, R.id.layout_record_out_call);
        // Turning the outgoing switch off stops the running recording with commandType 3.
        assertEquals(Arrays.asList("RecordService:3"), services());
        assertEquals("outgoing recording is off", Arrays.asList(), dial("5550202"));
    }

    @Test
    public void recordingOffStopsTheCallAndNoLaterCallIsRecorded() {
        SettingActivity s = settings();
        assertEquals(Arrays.asList("RecordService:2"), dial("5550101"));
        click(s, R.id.layout_allow_record);
        assertEquals(Arrays.asList("RecordService:3"), services());
        // No later call starts RecordService.
        assertEquals(Arrays.asList(), dial("5550202"));
    }

    @Test
    public void afterCallOverlayFollowsTheShowDialogSetting() throws Exception {
        // The file only has to exist; it is saved as the current record after each dial.
        File rec = new File(app.getFilesDir(), "rec.mp3");
        rec.createNewFile();
        CallRecordObj obj = new CallRecordObj();
        obj.setPath(rec.getPath());

        dial("5550101");
        PreferencesUtils.saveCurrCallRecordObj(app, obj); // what the recording service leaves
        // With the default setting, hang-up starts FinishRecorderService without a commandType.
        assertTrue(hangUp().contains("FinishRecorderService:0"));

        // Flips the show-after-call setting; after that, hang-up starts no FinishRecorderService
        // and clears the saved current record.
        click(settings(), R.id.lnl_show_dialog_finish);
        dial("5550101");
        PreferencesUtils.saveCurrCallRecordObj(app, obj);
        assertFalse(hangUp().contains("FinishRecorderService:0"));
        assertNull(PreferencesUtils.getCurrCallRecordObj(app));
    }
}
