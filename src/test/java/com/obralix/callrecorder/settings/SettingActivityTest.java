/*
 * Checks that each row of the settings screen stores its preference through PreferencesUtils and
 * updates its label, and that the recording switches broadcast their new value. Rows are clicked
 * on an activity built by open, with the main looper idled after each click, and chooser rows open
 * a dialog whose radio button is then clicked. Broadcasts are read back from the application's
 * shadow as ACTION=IS_ENABLE strings, and rows that open other screens are checked through the
 * started-activity queue. Some tests build the screen a second time to show that it reads its
 * state back from storage.
 */
package com.obralix.callrecorder.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.AboutActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.autocallrecorder.SettingActivity;
import com.obralix.callrecorder.folder.TreeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Prefix of the settings broadcasts' actions; recordBroadcasts strips it.
     */
    private static final String PKG = "com.coolappoujdid.call.autocallrecorder.";
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void click(SettingActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a chooser row's dialog and picks one of its radio buttons. */
    private void choose(SettingActivity a, int row, int radio) {
        click(a, row);
        // The latest dialog is the one the row click just opened.
        ShadowDialog.getLatestDialog().findViewById(radio).performClick();
    }

    private int visibility(SettingActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The RECORD_* broadcasts sent so far, as "ACTION=IS_ENABLE". */
    private List<String> recordBroadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(PKG + "RECORD_")) {
                // A broadcast without IS_ENABLE reads as true.
                out.add(i.getAction().substring(PKG.length()) + "=" + i.getBooleanExtra("IS_ENABLE", true));
            }
        }
        return out;
    }

    @Test
    public void inOutAndNotificationSwitchesStoreAndBroadcast() {
        SettingActivity a = open();
        // Only clicks broadcast; building the screen sends nothing.
        assertEquals("opening the screen broadcasts nothing", 0, recordBroadcasts().size());
        click(a, R.id.layout_record_in_call);
        click(a, R.id.layout_record_out_call);
        click(a, R.id.layout_show_notification);
        assertFalse(PreferencesUtils.getRecordInCallEnable(a));
        assertFalse(PreferencesUtils.getRecordOutCallEnable(a));
        // The notification switch changes its preference but sends no RECORD_ broadcast, as the
        // expected list below shows.
        assertFalse(PreferencesUtils.getShowNotification(a));
        click(a, R.id.layout_record_in_call);
        assertTrue(PreferencesUtils.getRecordInCallEnable(a));
        // One broadcast per recording-switch click, in click order.
        assertEquals("[RECORD_IN_CALL=false, RECORD_OUT_CALL=false, RECORD_IN_CALL=true]",
                recordBroadcasts().toString());
    }

    @Test
    public void recordingOffHidesInOutRowsAndBroadcastsAll() {
        SettingActivity a = open();
        click(a, R.id.layout_allow_record);
        assertFalse(PreferencesUtils.getAllowRecord(a));
        // With recording off, both per-direction rows are hidden and a single RECORD_ALL_CALL
        // broadcast is sent instead of theirs.
        assertEquals(View.GONE, visibility(a, R.id.layout_record_in_call));
        assertEquals(View.GONE, visibility(a, R.id.layout_record_out_call));
        assertEquals("[RECORD_ALL_CALL=false]", recordBroadcasts().toString());
        // A freshly built screen reads the stored setting and hides the rows as well.
        assertEquals("reopened", View.GONE, visibility(open(), R.id.layout_record_out_call));
        click(a, R.id.layout_allow_record);
        assertEquals(View.VISIBLE, visibility(a, R.id.layout_record_out_call));
    }

    @Test
    public void fileTypeDialogStoresMp3OrWav() {
        SettingActivity a = open();
        // MP3 is the default type.
        assertEquals(".mp3", text(a, R.id.tv_current_audio_extension));
        choose(a, R.id.layout_audio_extension, R.id.rad_wav);
        // WAV stores code 5 and MP3 stores 4, the codes the recording tests use.
        assertEquals(5, PreferencesUtils.getFileExtension(a));
        assertEquals(".wav", text(a, R.id.tv_current_audio_extension));
        // Picking a type closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        choose(a, R.id.layout_audio_extension, R.id.rad_mp3);
        assertEquals(4, PreferencesUtils.getFileExtension(a));
        assertEquals(".mp3", text(a, R.id.tv_current_audio_extension));
    }

    @Test
    public void audioSourceDialogStoresMicOrVoiceCall() {
        SettingActivity a = open();
        choose(a, R.id.layout_audio_source, R.id.rad_mic);
        // Audio source codes are 0 for MIC and 1 for VOICE CALL.
        assertEquals(0, PreferencesUtils.getAudioSource(a));
        assertEquals("MIC", text(a, R.id.tv_current_audio_source));
        choose(a, R.id.layout_audio_source, R.id.rad_voice_call);
        assertEquals(1, PreferencesUtils.getAudioSource(a));
        assertEquals("VOICE CALL", text(a, R.id.tv_current_audio_source));
    }

    @Test
    public void spinnerSwitchesListModeAndLabels() {
        SettingActivity a = open();
        Spinner spinner = a.findViewById(R.id.spinner_blacklist);
        assertEquals(a.getString(R.string.excluded_list_new), text(a, R.id.tv_ignore_list));
        // Spinner position 1 selects only-record mode; position 0 goes back to record-all.
        spinner.setSelection(1);
        // Idling delivers the spinner's selection callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferencesUtils.isRecordAllCallsType(a));
        assertEquals(a.getString(R.string.some_numbers_list), text(a, R.id.tv_ignore_list));
        assertTrue(text(a, R.id.tv_ignore_list_mes).contains(a.getString(R.string.some_numbers_list_mes)));

        assertEquals("reopened", a.getString(R.string.some_numbers_list), text(open(), R.id.tv_ignore_list));
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferencesUtils.isRecordAllCallsType(a));
    }

    @Test
    public void showDialogAfterCallRowFlipsThroughButterKnife() {
        PreferencesUtils.saveShowDialogWhenFinishRecord(app, false);
        SettingActivity a = open();
        ToggleButton toggle = a.findViewById(R.id.toggle_finish_record);
        // The toggle is set from the stored false when the screen resumes.
        assertFalse("resume mirrors the stored value", toggle.isChecked());
        // Each click on the row flips both the stored value and the toggle.
        click(a, R.id.lnl_show_dialog_finish);
        assertTrue(PreferencesUtils.isShowDialogWhenFinishRecord(a));
        assertTrue(toggle.isChecked());
        click(a, R.id.lnl_show_dialog_finish);
        assertFalse(PreferencesUtils.isShowDialogWhenFinishRecord(a));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void locationRowShowsSavePathAndOpensFolderPicker() {
        PreferencesUtils.savePathLocation(app, app.getFilesDir() + "/Music");
        SettingActivity a = open();
        // The label shows the stored location with /CallRecorders/ appended.
        assertEquals(app.getFilesDir() + "/Music/CallRecorders/", text(a, R.id.tv_path));
        click(a, R.id.layout_location);
        assertEquals(TreeViewActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateSharePrivacyFullVersionAndAboutStartTheirIntents() {
        SettingActivity a = open();
        int[] rows = {R.id.layout_rate_me, R.id.layout_share, R.id.layout_privacy,
                R.id.layout_full_version, R.id.layout_about};
        List<Intent> started = new ArrayList<>();
        // Each click's started activity is popped right away, so the list follows the order of the
        // rows.
        for (int row : rows) {
            click(a, row);
            started.add(shadowOf(a).getNextStartedActivity());
        }
        assertEquals("market://details?id=" + a.getPackageName(), started.get(0).getDataString());
        // The share row's intent carries an ACTION_SEND intent in EXTRA_INTENT.
        Intent share = started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + a.getPackageName()));
        assertTrue(started.get(2).getDataString().startsWith("https://"));
        // The full-version row opens the store page for the id RecodeUtils returns.
        assertEquals("market://details?id=" + com.obralix.callrecorder.utils.RecodeUtils.getProVersionAppId(),
                started.get(3).getDataString());
        assertEquals(AboutActivity.class.getName(), started.get(4).getComponent().getClassName());

        // The About screen is built from the intent the settings row started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started.get(4)).setup().get();
        assertEquals(a.getString(R.string.app_name), text(about, R.id.tv_app_name));
        assertEquals("v1.0", text(about, R.id.tv_version));
    }
}
