/*
 * Builds the settings screen of the call recorder. onCreate looks up the views, loads four fonts
 * into static fields, fills the toggles from PreferencesUtils and wires the click and
 * checked-change listeners. onResume then re-syncs values that other screens may have changed and
 * decides whether to show the pattern unlock screen. Each toggle listener writes its preference at
 * once, and the recording toggles also send a broadcast with an IS_ENABLE extra. Lock prompting
 * depends on static flags shared with MainActivity (isScreenOn, isHomeClick, isSubActivityBack)
 * and on the local isResumed and isBackPressed. When ads are on, a banner is inflated and an
 * interstitial is kept loaded behind a gift menu item.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.callrecorder.R;
import com.obralix.callrecorder.asynctask.LoadDataBaseTask;
import com.obralix.callrecorder.folder.TreeViewActivity;
import com.obralix.callrecorder.folder.UtilsFun;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.MyViewUtils;
import com.obralix.callrecorder.utils.RecodeUtils;
import com.obralix.callrecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps a static reference to itself in instance, assigned near the end of onCreate. The screen
 * on/off receiver uses that reference as its Context.
 */
public class SettingActivity extends BaseActivity {
    /**
     * View references filled by findViewById in onCreate. The listener fields below dereference
     * them, so none of those listeners may run before onCreate has assigned them.
     */
    private LinearLayout layoutIgnoreList;
    private LinearLayout layoutAllowRecord;
    private LinearLayout layoutRecordIncall;
    private LinearLayout layoutRecordOutCall;
    private ToggleButton toggleAllowRecord;
    private ToggleButton toggleRecordInCall;
    private ToggleButton toggleRecordOutCall;
    private LinearLayout layoutAudioExtension;
    private TextView tvCurrentAudioExtension;
    private LinearLayout layoutShowNotification;
    private ToggleButton toggleShowNotification;
    private LinearLayout layoutPassEnable;
    private ToggleButton togglePassEnable;
    private LinearLayout layoutChangePass;
    private LinearLayout layoutFullVersion;
    private LinearLayout layoutLocation;
    private TextView tvLocationPath;
    private TextView tvLocationTitle;
    private TextView tvLocationMess;
    private LinearLayout layoutRateMe;
    private LinearLayout layoutShare;
    private LinearLayout layoutAudioSource;
    private TextView tvCurrentAudioSource;
    private LinearLayout layoutAbout;
    private LinearLayout layoutPrivacy;
    private FrameLayout viewAdsBottom;
    /**
     * Bound by ButterKnife.bind in onCreate. onResume and settingDialogWhenFinish always set it
     * from the finish-record preference, so it never holds state of its own.
     */
    @BindView(R.id.toggle_finish_record)
    ToggleButton toggleFinishRecord;

    /**
     * Loaded from assets in every onCreate and kept static, so the spinner adapter and the dialogs
     * read them as plain fields. Each new instance of this activity replaces all four.
     */
    public static Typeface faceMedium;
    public static Typeface faceLight;
    public static Typeface faceBold;
    public static Typeface faceRegular;
    /**
     * Holds the chooser dialog created most recently. Both radio listeners dismiss through this
     * field, so it must point at the dialog that is currently showing.
     */
    Dialog dialog;
    /**
     * Set to this in onCreate. The broadcast-sending listeners and the share row use it, so they
     * depend on onCreate having run.
     */
    Context context;
    public static SettingActivity instance;
    /**
     * Stays null unless addFullScreenAdsGift runs, which happens only when Utils.isShowAds() is
     * true. onOptionsItemSelected checks for null before it uses the field.
     */
    InterstitialAd mInterstitialAdGift = null;
    /**
     * True only between onResume and onPause. While it is true, the screen-on receiver prompts for
     * the pattern itself instead of leaving the prompt to onResume.
     */
    private boolean isResumed = false;

    /**
     * Hides the gift item, then creates and loads a new interstitial. onAdLoaded makes the item
     * visible again. onAdClosed calls this method again, so after each display a fresh ad is
     * requested and the item stays hidden until that ad loads.
     */
    private void addFullScreenAdsGift() {
        IS_HIDE_GIFT = true;
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, which is where IS_HIDE_GIFT
        // actually takes effect.
        invalidateOptionsMenu();
        mInterstitialAdGift = new InterstitialAd(SettingActivity.this);
        mInterstitialAdGift.setAdUnitId(getString(R.string.ads_id_full_gift_admod));
        mInterstitialAdGift.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                addFullScreenAdsGift();
            }

            @Override
            public void onAdLoaded() {
                IS_HIDE_GIFT = false;
                invalidateOptionsMenu();
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdGift.loadAd(adRequest);
    }

    /**
     * Fills the bottom frame with a banner. It is called only when Utils.isShowAds() is true.
     */
    private void callAds() {
        AdsUtils.inflateSmartBannerAds(this, viewAdsBottom);
    }

    /**
     * Returns the instance created most recently. Before any onCreate has reached its assignment,
     * it returns null.
     */
    public static SettingActivity getInstance() {
        return instance;
    }

    // Asks for the unlock pattern again when the screen comes back on while this screen is shown
    BroadcastReceiver screenOFFandON = new BroadcastReceiver() {

        // ACTION_SCREEN_OFF is matched but does nothing. On screen-on, MainActivity.isScreenOn is
        // raised. If a pattern is set and this activity is in front, the unlock screen opens at
        // once and the flag is cleared so that onResume does not prompt a second time.
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                MainActivity.isScreenOn = true;

                // getInstance is non-null here because onCreate assigns instance before it
                // registers this receiver.
                if (PreferencesUtils.getPassEnable(SettingActivity.getInstance())
                        && isResumed) {
                    MainActivity.isScreenOn = false;
                    Intent itemIntent = new Intent(SettingActivity.getInstance(), PatternUnlockActivity.class);
                    itemIntent.putExtra("action", "passcode_action_confirm");
                    itemIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(itemIntent);
                }
            }
        }
    };

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the list activity forward
     * instead of stacking a second one. The other screens opened from here use the same flag.
     */
    View.OnClickListener layoutIgnoreListOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, BlackAndWhiteListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };

    /**
     * Stores the outgoing-call preference and then broadcasts the new value in IS_ENABLE. Any
     * receiver registered for this action elsewhere in the app can react without reading
     * preferences.
     */
    CompoundButton.OnCheckedChangeListener toggleRecordOutCallCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferencesUtils.setRecordOutCallEnable(SettingActivity.this, isChecked);
            Log.d("Check", PreferencesUtils.getRecordOutCallEnable(SettingActivity.this) + "");
            Intent intent = new Intent("com.coolappoujdid.call.autocallrecorder.RECORD_OUT_CALL");
            intent.putExtra("IS_ENABLE", isChecked);
            context.sendBroadcast(intent);
        }
    };

    /**
     * If RecodeUtils reports the pro version as available, nothing is stored: the notice dialog
     * opens and a broadcast disables all recording. Otherwise the preference is written, the
     * incoming and outgoing rows are shown or hidden to match, and the value is broadcast.
     */
    CompoundButton.OnCheckedChangeListener toggleAllowRecordCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (RecodeUtils.isProVersionAvaiable(SettingActivity.this)) {
                showDialogOpenProVersion();
                RecodeUtils.sendBroadCastEnableAllRecording(context, false);
            } else {
                PreferencesUtils.setAllowRecord(SettingActivity.this, isChecked);
                // Visibility follows the value read back from preferences, not isChecked. For
                // example, turning the toggle off hides both call-direction rows.
                if (PreferencesUtils.getAllowRecord(SettingActivity.this)) {
                    layoutRecordIncall.setVisibility(View.VISIBLE);
                    layoutRecordOutCall.setVisibility(View.VISIBLE);
                } else {
                    layoutRecordIncall.setVisibility(View.GONE);
                    layoutRecordOutCall.setVisibility(View.GONE);
                }
                RecodeUtils.sendBroadCastEnableAllRecording(context, isChecked);
            }
        }
    };

    /**
     * Same pattern as the outgoing listener: store the preference, then broadcast IS_ENABLE under
     * the incoming-call action.
     */
    CompoundButton.OnCheckedChangeListener toggleRecordInCallCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferencesUtils.setRecordInCallEnable(SettingActivity.this, isChecked);
            Intent intent = new Intent("com.coolappoujdid.call.autocallrecorder.RECORD_IN_CALL");
            intent.putExtra("IS_ENABLE", isChecked);
            context.sendBroadcast(intent);
        }
    };

    /**
     * Clicking anywhere on the row flips the toggle. setChecked then fires the toggle's own
     * checked listener, so the row and the toggle share one code path. The next two row listeners
     * work the same way.
     */
    View.OnClickListener layoutAllowRecordOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleAllowRecord.setChecked(!toggleAllowRecord.isChecked());
        }
    };

    View.OnClickListener layoutRecordIncallOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRecordInCall.setChecked(!toggleRecordInCall.isChecked());
        }
    };

    View.OnClickListener layoutRecordOutCallOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRecordOutCall.setChecked(!toggleRecordOutCall.isChecked());
        }
    };

    View.OnClickListener layoutAudioExtensionOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialogChooseFileType();
        }
    };

    /**
     * Only stores the preference; no broadcast is sent for this setting.
     */
    CompoundButton.OnCheckedChangeListener toggleShowNotificationOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferencesUtils.setShowNotification(SettingActivity.this, isChecked);
        }
    };

    View.OnClickListener layoutShowNotificationOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleShowNotification.setChecked(!toggleShowNotification.isChecked());
        }
    };

    /**
     * Opens the pattern screen in create mode when the toggle turns on and in destroy mode when it
     * turns off. This listener does not write the pass-enable preference itself. onResume resets
     * the toggle from getPassEnable, so the toggle shows the stored state once this screen is back
     * in front.
     */
    CompoundButton.OnCheckedChangeListener togglePassEnableOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                Intent intent = new Intent(SettingActivity.this, PatternChangePassActivity.class);
                intent.putExtra("action", "passcode_action_create_new");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                Intent intent = new Intent(SettingActivity.this, PatternChangePassActivity.class);
                intent.putExtra("action", "passcode_action_destroy");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener layoutPassEnableOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new state comes from the stored preference, not from the toggle. For example,
            // stored false calls setChecked(true), which opens create mode. If the toggle already
            // shows that value, setChecked fires no listener and nothing opens.
            togglePassEnable.setChecked(!PreferencesUtils.getPassEnable(SettingActivity.this));
        }
    };

    /**
     * Opens the pattern screen in change mode. This row is visible only while a pattern is
     * enabled.
     */
    View.OnClickListener layoutChangePassOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, PatternChangePassActivity.class);
            intent.putExtra("action", "passcode_action_change");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };

    View.OnClickListener layoutAudioSourceOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialogChooseAudioSource();
        }
    };

    /**
     * Called on every resume so that a path chosen in TreeViewActivity shows when the user
     * returns. The title gains an SD card note only when an external card path is known and free
     * space could be computed.
     */
    private void initLocationLayout() {
        tvLocationTitle.setTypeface(faceRegular);
        tvLocationPath.setTypeface(faceRegular);
        tvLocationMess.setTypeface(faceRegular);
        // setOnClickListener replaces the previous listener, so calling this on each resume does
        // not stack listeners.
        layoutLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, TreeViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        if (UtilsFun.pathExtSDCard != null && !UtilsFun.isCantCalFreeSpace) {
            String titleSDCard = getResources().getString(R.string.sd_card);
            String avaliableInfomation = getResources().getString(R.string.avaliable_infomation);
            String mess = getResources().getString(R.string.setting_location_item);
            String data = mess + " (" + titleSDCard + " " + avaliableInfomation + ")";
            tvLocationTitle.setText(data);
        }
        String path = PreferencesUtils.getSavePath(this);
        TextView tv_icon = findViewById(R.id.tv_icon);
        if (UtilsFun.pathExtSDCard != null) {
            // The SD card icon is chosen when the saved path contains the parent folder of the
            // external card path. For example, a card path /storage/X1/a has the parent
            // /storage/X1, so a saved path /storage/X1/rec matches. Any other path gets the
            // internal storage icon and message.
            if (path.contains(new File(UtilsFun.pathExtSDCard).getParentFile().getAbsolutePath())) {
                tv_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sd_card, 0, 0, 0);
                tvLocationMess.setText(UtilsFun.noteStorage(this, true));
            } else {
                tv_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save_blue, 0, 0, 0);
                tvLocationMess.setText(UtilsFun.noteStorage(this, false));
            }
        } else {
            tv_icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save_blue, 0, 0, 0);
            tvLocationMess.setText(UtilsFun.noteStorage(this, false));
        }
        tvLocationPath.setText(path);
    }

    /**
     * Turns the stored source code into a label. 0 shows MIC; every other value, including 1, 2
     * and unknown codes, shows VOICE CALL.
     */
    private void setTextCurrentAudioSource(int audioSource) {
        if (audioSource == 0) {
            tvCurrentAudioSource.setText("MIC");
        } else if (audioSource == 1) {
            tvCurrentAudioSource.setText("VOICE CALL");
        } else if (audioSource == 2) {
            tvCurrentAudioSource.setText("VOICE CALL");
        } else {
            tvCurrentAudioSource.setText("VOICE CALL");
        }
    }

    /**
     * Maps codes 1 to 5 to .3gpp, .mpg, .amr, .mp3 and .wav. Any other value, such as 0 or 6,
     * falls back to .mp3, which is the same default the file-type dialog selects.
     */
    private void setTextCurrentFileType(int fileType) {
        if (fileType == 1) {
            tvCurrentAudioExtension.setText(".3gpp");
        } else if (fileType == 2) {
            tvCurrentAudioExtension.setText(".mpg");
        } else if (fileType == 3) {
            tvCurrentAudioExtension.setText(".amr");
        } else if (fileType == 4) {
            tvCurrentAudioExtension.setText(".mp3");
        } else if (fileType == 5) {
            tvCurrentAudioExtension.setText(".wav");
        } else {
            tvCurrentAudioExtension.setText(".mp3");
        }
    }

    /**
     * setCancelable(false) stops back or an outside tap from dismissing the notice, so its only
     * exit is the OK button. That button opens the pro app through RecodeUtils and then calls
     * killAllActivity with this activity.
     */
    private void showDialogOpenProVersion() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_pro_version_avaiable)
                .setTitle(getString(R.string.notice))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RecodeUtils.openProVersionApp(context);
                        RecodeUtils.killAllActivity(SettingActivity.this);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Preselects the radio for the stored source, with any code other than 0 checking voice call.
     * A pick saves 0 for mic or 1 for voice call, refreshes the label and dismisses the dialog.
     */
    private void showDialogChooseAudioSource() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_audio_source, null);
        TextView title = view.findViewById(R.id.title_dialog);
        title.setText(R.string.audio_source);
        title.setTypeface(faceMedium);
        int audioSource = PreferencesUtils.getAudioSource(this);
        RadioGroup radGroup = view.findViewById(R.id.rad_group_audio_source);
        RadioButton radMic = view.findViewById(R.id.rad_mic);
        RadioButton radVoiceCall = view.findViewById(R.id.rad_voice_call);
        radMic.setTypeface(faceRegular);
        radVoiceCall.setTypeface(faceRegular);
        if (audioSource == 0) {
            radGroup.check(R.id.rad_mic);
        } else if (audioSource == 1) {
            radGroup.check(R.id.rad_voice_call);
        } else {
            radGroup.check(R.id.rad_voice_call);
        }
        // The listener is attached after the initial check call, so the preselection neither saves
        // a value nor dismisses the dialog.
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rad_mic) {
                    PreferencesUtils.setAudioSource(SettingActivity.this, 0);
                } else if (checkedId == R.id.rad_voice_call) {
                    PreferencesUtils.setAudioSource(SettingActivity.this, 1);
                } else {
                    PreferencesUtils.setAudioSource(SettingActivity.this, 1);
                }
                setTextCurrentAudioSource(PreferencesUtils.getAudioSource(SettingActivity.this));
                // dismiss goes through the dialog field, which is assigned below before show, so
                // it refers to this dialog when a radio is tapped.
                dialog.dismiss();
            }
        });
        builder.setView(view);
        dialog = builder.create();
        // A transparent window background removes the default dialog frame, leaving only the
        // inflated layout visible.
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Resources r = getResources();
        int width = r.getDisplayMetrics().widthPixels;
        // The width is 90 percent of the screen, truncated to int. For example, 1080 px gives 972,
        // and 1081 px gives 972.9, which truncates to 972. setLayout is called after show() so
        // that it applies to the shown window.
        int mWidth = (int) (width * 0.9);
        dialog.show();
        dialog.getWindow().setLayout(
                mWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Follows the same dialog pattern as the audio source chooser. The five format codes, 1 to 5,
     * are in the same order as in setTextCurrentFileType.
     */
    private void showDialogChooseFileType() {
        RadioButton rad3GP;
        RadioButton radMpg;
        RadioButton radAmr;
        RadioButton radMp3;
        RadioButton radWav;
        RadioGroup radGroup;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_file_type, null);
        TextView title = view.findViewById(R.id.title_dialog);
        title.setTypeface(faceMedium);
        int fileExtension = PreferencesUtils.getFileExtension(this);
        radGroup = view.findViewById(R.id.rad_group_file_type);
        rad3GP = view.findViewById(R.id.rad_3gp);
        radMpg = view.findViewById(R.id.rad_mpg);
        radAmr = view.findViewById(R.id.rad_amr);
        radMp3 = view.findViewById(R.id.rad_mp3);
        radWav = view.findViewById(R.id.rad_wav);
        rad3GP.setTypeface(faceRegular);
        radMpg.setTypeface(faceRegular);
        radAmr.setTypeface(faceRegular);
        radMp3.setTypeface(faceRegular);
        radWav.setTypeface(faceRegular);
        // On devices where Utils.isSpecDevice is true, mpg and amr are hidden. From API level M
        // onward, 3gp is hidden as well, leaving mp3 and wav on those devices.
        if (Utils.isSpecDevice(this)) {
            radMpg.setVisibility(View.GONE);
            radAmr.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rad3GP.setVisibility(View.GONE);
            radMpg.setVisibility(View.GONE);
            radAmr.setVisibility(View.GONE);
        }
        // The stored code is checked even when its radio has been hidden above, for example code 3
        // on M and later. An unknown code selects mp3.
        if (fileExtension == 1) {
            radGroup.check(R.id.rad_3gp);
        } else if (fileExtension == 2) {
            radGroup.check(R.id.rad_mpg);
        } else if (fileExtension == 3) {
            radGroup.check(R.id.rad_amr);
        } else if (fileExtension == 4) {
            radGroup.check(R.id.rad_mp3);
        } else if (fileExtension == 5) {
            radGroup.check(R.id.rad_wav);
        } else {
            radGroup.check(R.id.rad_mp3);
        }
        // As in the audio dialog, this listener is attached after preselection. A pick writes the
        // code, refreshes the extension label and dismisses the dialog.
        radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rad_3gp) {
                    PreferencesUtils.setFileExtension(SettingActivity.this, 1);
                } else if (checkedId == R.id.rad_mpg) {
                    PreferencesUtils.setFileExtension(SettingActivity.this, 2);
                } else if (checkedId == R.id.rad_amr) {
                    PreferencesUtils.setFileExtension(SettingActivity.this, 3);
                } else if (checkedId == R.id.rad_mp3) {
                    PreferencesUtils.setFileExtension(SettingActivity.this, 4);
                } else if (checkedId == R.id.rad_wav) {
                    PreferencesUtils.setFileExtension(SettingActivity.this, 5);
                } else {
                    PreferencesUtils.setFileExtension(SettingActivity.this, 4);
                }
                setTextCurrentFileType(PreferencesUtils.getFileExtension(SettingActivity.this));
                dialog.dismiss();
            }
        });
        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Resources r = getResources();
        int width = r.getDisplayMetrics().widthPixels;
        int mWidth = (int) (width * 0.9);
        dialog.show();
        dialog.getWindow().setLayout(
                mWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets isSubActivityBack to true and marks isBackPressed so that the onPause that follows does
     * not reset it. LoadDataBaseTask is started before super finishes the activity.
     */
    @Override
    public void onBackPressed() {
        isBackPressed = true;
        MainActivity.isSubActivityBack = true;
        new LoadDataBaseTask(SettingActivity.this).execute();
        super.onBackPressed();
    }

    /**
     * The order matters: views and fonts come first, then the stored values are applied to the
     * toggles, then the listeners are attached, and the receiver is registered last after instance
     * is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        // The fonts must exist before any setTypeface call below and before the spinner adapter
        // draws, because those read the static fields.
        faceMedium = Typeface.createFromAsset(getAssets(),
                "fonts/sf-ui-text-medium.ttf");
        faceLight = Typeface.createFromAsset(getAssets(),
                "fonts/sf-ui-text-light.ttf");
        faceBold = Typeface.createFromAsset(getAssets(),
                "fonts/sf-ui-text-bold.ttf");
        faceRegular = Typeface.createFromAsset(getAssets(),
                "fonts/sf-ui-text-regular.ttf");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar's action bar after setSupportActionBar. Its home
        // button is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_toolbar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        viewAdsBottom = findViewById(R.id.view_banner_ads);
        context = this;
        final TextView tvBlacklist = findViewById(R.id.tv_ignore_list);
        tvBlacklist.setTypeface(faceRegular);
        final TextView tvIgnoreListMess = findViewById(R.id.tv_ignore_list_mes);
        tvIgnoreListMess.setTypeface(faceRegular);
        // Builds the two hint strings, each in the form ( message "more text" ). The spinner
        // listener below reuses them, which is why they are effectively final locals.
        String excludedListNew = "(" + getResources().getString(R.string.excluded_list_mes) + " \"" + getResources().getString(R.string.excluded_list_mes_more) + "\" )";
        String someNumbersList = "(" + getResources().getString(R.string.some_numbers_list_mes) + " \"" + getResources().getString(R.string.some_numbers_list_mes_more) + "\" )";

        // Position 0 means record all calls except an excluded list; position 1 means record only
        // chosen numbers. The isRecordAllCallsType preference picks the starting selection.
        final Spinner spinner = findViewById(R.id.spinner_blacklist);
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getString(R.string.excluded_list_record_all));
        strings.add(getString(R.string.excluded_list_record_some_number));
        SpinnerAdapter adapter = new CustomSpinnerAdapter(this, strings);
        spinner.setAdapter(adapter);

        if (PreferencesUtils.isRecordAllCallsType(this)) {
            tvBlacklist.setText(getResources().getString(R.string.excluded_list_new));
            tvIgnoreListMess.setText(excludedListNew);
            spinner.setSelection(0);
        } else {
            tvBlacklist.setText(getResources().getString(R.string.some_numbers_list));
            tvIgnoreListMess.setText(someNumbersList);
            spinner.setSelection(1);
        }
        // Spinner delivers onItemSelected after layout even for the initial selection. The
        // listener therefore runs once at start with the stored position and writes the same value
        // back.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position == 0) {
                    tvBlacklist.setText(getResources().getString(R.string.excluded_list_new));
                    tvIgnoreListMess.setText(excludedListNew);
                    PreferencesUtils.setRecordAllCallsType(SettingActivity.this, true);
                } else {
                    tvBlacklist.setText(getResources().getString(R.string.some_numbers_list));
                    tvIgnoreListMess.setText(someNumbersList);
                    PreferencesUtils.setRecordAllCallsType(SettingActivity.this, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        layoutIgnoreList = findViewById(R.id.ll_ignore_list);
        layoutIgnoreList.setOnClickListener(layoutIgnoreListOnClick);

        layoutAllowRecord = findViewById(R.id.layout_allow_record);
        layoutRecordOutCall = findViewById(R.id.layout_record_out_call);
        layoutRecordIncall = findViewById(R.id.layout_record_in_call);

        toggleAllowRecord = findViewById(R.id.toggle_allow_record);
        toggleRecordOutCall = findViewById(R.id.toggle_record_out_call);
        toggleRecordInCall = findViewById(R.id.toggle_record_in_call);

        layoutAudioExtension = findViewById(R.id.layout_audio_extension);
        tvCurrentAudioExtension = findViewById(R.id.tv_current_audio_extension);
        layoutShowNotification = findViewById(R.id.layout_show_notification);
        toggleShowNotification = findViewById(R.id.toggle_show_notification);

        layoutAudioSource = findViewById(R.id.layout_audio_source);
        tvCurrentAudioSource = findViewById(R.id.tv_current_audio_source);
        layoutPassEnable = findViewById(R.id.ll_password_enable);
        togglePassEnable = findViewById(R.id.toggle_pass_enable);
        layoutChangePass = findViewById(R.id.layout_change_password);

        // The full-version row is always made visible.
        layoutFullVersion = findViewById(R.id.layout_full_version);
        layoutFullVersion.setVisibility(View.VISIBLE);
        layoutLocation = findViewById(R.id.layout_location);
        tvLocationTitle = findViewById(R.id.tv_location);
        tvLocationPath = findViewById(R.id.tv_path);
        tvLocationMess = findViewById(R.id.tv_location_mes);
        layoutRateMe = findViewById(R.id.layout_rate_me);
        layoutShare = findViewById(R.id.layout_share);
        layoutAbout = findViewById(R.id.layout_about);
        layoutPrivacy = findViewById(R.id.layout_privacy);

        tvCurrentAudioExtension.setText("dsadsa");

        // The toggles get their stored values before any checked listener is attached, so loading
        // them writes no preference and sends no broadcast.
        toggleAllowRecord.setChecked(PreferencesUtils.getAllowRecord(this));
        toggleRecordOutCall.setChecked(PreferencesUtils.getRecordOutCallEnable(this));
        toggleRecordInCall.setChecked(PreferencesUtils.getRecordInCallEnable(this));
        toggleShowNotification.setChecked(PreferencesUtils.getShowNotification(this));

        // The change-pattern row is shown only while a pattern is enabled. onResume repeats this
        // check after the pattern screens return.
        if (!PreferencesUtils.getPassEnable(this)) {
            layoutChangePass.setVisibility(View.GONE);
        } else {
            layoutChangePass.setVisibility(View.VISIBLE);
        }

        if (PreferencesUtils.getAllowRecord(this)) {
            layoutRecordIncall.setVisibility(View.VISIBLE);
            layoutRecordOutCall.setVisibility(View.VISIBLE);
        } else {
            layoutRecordIncall.setVisibility(View.GONE);
            layoutRecordOutCall.setVisibility(View.GONE);
        }


        // togglePassEnable is not given a checked listener here; onResume attaches it after
        // syncing the toggle's state.
        toggleAllowRecord.setOnCheckedChangeListener(toggleAllowRecordCheckedChange);
        toggleRecordOutCall.setOnCheckedChangeListener(toggleRecordOutCallCheckedChange);
        toggleRecordInCall.setOnCheckedChangeListener(toggleRecordInCallCheckedChange);
        toggleShowNotification.setOnCheckedChangeListener(toggleShowNotificationOnCheckedChange);


        layoutAllowRecord.setOnClickListener(layoutAllowRecordOnClick);
        layoutRecordIncall.setOnClickListener(layoutRecordIncallOnClick);
        layoutRecordOutCall.setOnClickListener(layoutRecordOutCallOnClick);
        layoutShowNotification.setOnClickListener(layoutShowNotificationOnClick);
        layoutPassEnable.setOnClickListener(layoutPassEnableOnClick);
        layoutChangePass.setOnClickListener(layoutChangePassOnClick);
        layoutAudioExtension.setOnClickListener(layoutAudioExtensionOnClick);
        layoutAudioSource.setOnClickListener(layoutAudioSourceOnClick);

        // MyViewUtils.rateMe handles opening the store page.
        layoutRateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyViewUtils.rateMe(SettingActivity.this);
            }
        });

        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is a fixed sentence followed by a store link ending in this
                // app's package name. The chooser title is the app name.
                String url = "The best app for call recorder https://play.google.com/store/apps/details?id="
                        + context.getApplicationContext().getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
            }
        });
        layoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // Opens the policy web page. Any exception, such as having no app that handles
        // ACTION_VIEW, is printed and otherwise ignored.
        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://legal.example/policy"));
                    startActivity(i);
                } catch (Exception e) {e.printStackTrace();}
            }
        });
        layoutFullVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyViewUtils.getProVersion(SettingActivity.this);
            }
        });
        // Assigned before registerReceiver because onReceive uses getInstance as its Context.
        instance = this;
        // SCREEN_ON and SCREEN_OFF are delivered only to receivers registered in code, so the
        // receiver is registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOFFandON, filter);

        // Set true so that the first onResume after creation reaches the no-prompt branch: neither
        // isHomeClick nor isScreenOn is set, and this flag is true.
        MainActivity.isSubActivityBack = true;
        if (Utils.isShowAds()) {
            callAds();
            addFullScreenAdsGift();
        }
    }

    /**
     * Supplies two kinds of views. getView draws the closed spinner as a TextView with a dropdown
     * arrow. getDropDownView draws each open row with a toggle, checked only for the row that
     * getView last drew.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final Context activity;
        private ArrayList<String> items;
        LayoutInflater inflater;
        /**
         * Holds the position last passed to getView, which is the selected item. getDropDownView
         * compares each row against it.
         */
        int pos = 0;

        public CustomSpinnerAdapter(Context context, ArrayList<String> items) {
            this.items = items;
            this.activity = context;
            inflater = LayoutInflater.from(activity);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return items.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            // Font and padding are applied only when a row is inflated; recycled rows keep them.
            // Text and toggle state are refreshed on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.blacklist_spiner_item, null);
                TextView tvSpiner = convertView.findViewById(R.id.tv_spiner);
                tvSpiner.setTypeface(faceRegular);
                tvSpiner.setPadding(20, 0, 5, 0);
            }

            TextView textView = convertView.findViewById(R.id.tv_spiner);
            textView.setText(items.get(position));
            ToggleButton toggleButton = convertView.findViewById(R.id.toggle_spiner);
            // For example, with item 1 selected, getView stored pos as 1, so the second row shows
            // its toggle checked and the first row unchecked.
            if (pos == position) {
                toggleButton.setChecked(true);
            } else {
                toggleButton.setChecked(false);
            }
            return convertView;
        }

        /**
         * Records the position and then reuses convertView by casting it to TextView and setting
         * its text. Because this method only ever returns TextViews, the cast holds. Otherwise it
         * builds a new TextView with the arrow at its right edge.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            pos = position;
            if (convertView != null) {
                ((TextView) convertView).setText(items.get(position));
            } else {
                TextView textView = new TextView(this.activity);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setPadding(20, 0, 0, 0);
                // With a single argument, setTextSize uses sp units, so 16.5 scales with the
                // user's font size setting.
                textView.setTextSize(16.5f);
                textView.setText(items.get(position));
                textView.setTextColor(activity.getResources().getColor(R.color.black));
                textView.setTypeface(faceRegular);
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Drawable dr = activity.getResources().getDrawable(R.drawable.icons_dropdow);
                // Dropdown arrow drawable that is at least as tall as the text view
                final ScaleDrawable scaleDrawable = new ScaleDrawable(dr, Gravity.CENTER, 1f, 1f) {
                    @Override
                    public int getIntrinsicHeight() {
                        return Math.max(super.getIntrinsicHeight(), textView.getHeight());
                    }
                };
                // 10000 is the maximum level, so the ScaleDrawable draws its inner drawable at
                // full size. At level 0 it would draw nothing.
                scaleDrawable.setLevel(10000);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, scaleDrawable, null);
                // Setting the compound drawable again after each layout makes the TextView ask for
                // getIntrinsicHeight again. By then getHeight returns the laid-out height.
                textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, scaleDrawable, null);
                    }
                });
                convertView = textView;
            }
            return convertView;
        }
    }

    /**
     * Reuses the main menu with its settings item hidden. The gift item is hidden while
     * IS_HIDE_GIFT is true, that is, until an interstitial has loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_main, menu);
        menu.findItem(R.id.setting).setVisible(false);
        if (IS_HIDE_GIFT && menu != null) {
            menu.findItem(R.id.gift_ads_menu).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered. The empty catch discards that
     * exception along with any other.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(screenOFFandON);
        } catch (Exception e) {
        }
    }

    /**
     * Starts true so that the gift item stays hidden when ads are off. Only onAdLoaded sets it to
     * false.
     */
    private boolean IS_HIDE_GIFT = true;

    /**
     * Home runs the same path as the back key. The gift item shows the interstitial only once it
     * has loaded, but the item is consumed either way; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        if (itemId == R.id.gift_ads_menu) {
            if (mInterstitialAdGift != null && mInterstitialAdGift.isLoaded()) {
                mInterstitialAdGift.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // With isResumed false the screen-on receiver does not open the unlock screen while this
        // activity is not in front. The isScreenOn flag it leaves makes onResume prompt instead.
        isResumed = false;
        // Unless the activity is leaving by back, isSubActivityBack is cleared. The next onResume,
        // with neither isHomeClick nor isScreenOn set, then reaches its last branch and prompts
        // for the pattern.
        if (!isBackPressed) {
            MainActivity.isSubActivityBack = false;
        }
        super.onPause();
    }

    /**
     * Runs in a fixed sequence: apply the pro-version lock to recording, sync the toggles and
     * labels from preferences, then decide whether to show the unlock screen.
     */
    @Override
    protected void onResume() {
        // When the pro version is reported, recording is switched off. The checked listeners are
        // attached at this point, so if toggleAllowRecord was on, its listener also runs and opens
        // the pro notice, and the in-call and out-call listeners send their own disable
        // broadcasts.
        if (RecodeUtils.isProVersionAvaiable(this)) {
            PreferencesUtils.setAllowRecord(this, false);
            RecodeUtils.sendBroadCastEnableAllRecording(context, false);
            toggleAllowRecord.setChecked(false);
            toggleRecordOutCall.setChecked(false);
            toggleRecordInCall.setChecked(false);
        }
        // Re-read on every resume so the toggle matches the finish-record preference even if
        // another screen changed it.
        toggleFinishRecord.setChecked(PreferencesUtils.isShowDialogWhenFinishRecord(SettingActivity.this));
        super.onResume();
        initLocationLayout();
        isResumed = true;

        setTextCurrentFileType(PreferencesUtils.getFileExtension(this));
        setTextCurrentAudioSource(PreferencesUtils.getAudioSource(this));

        // Detach listeners while syncing the toggle so no pattern screen is opened
        togglePassEnable.setOnCheckedChangeListener(null);
        layoutPassEnable.setOnClickListener(null);
        // Reflects a pattern created or removed on the pattern screens while the listeners are
        // detached, so syncing the toggle cannot reopen those screens.
        togglePassEnable.setChecked(PreferencesUtils.getPassEnable(this));
        togglePassEnable.setOnCheckedChangeListener(togglePassEnableOnCheckedChange);
        layoutPassEnable.setOnClickListener(layoutPassEnableOnClick);
        if (!PreferencesUtils.getPassEnable(this)) {
            layoutChangePass.setVisibility(View.GONE);
        } else {
            layoutChangePass.setVisibility(View.VISIBLE);
        }
        // Checks three cases in order: a home press flagged by MainActivity, a screen-on left by
        // the receiver while paused, and a return that is not a back from a sub screen. Each one
        // clears isScreenOn and opens the unlock screen in confirm mode only if a pattern is set.
        if (MainActivity.isHomeClick) {
            MainActivity.isHomeClick = false;
            MainActivity.isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent intent = new Intent(this, PatternUnlockActivity.class);
                intent.putExtra("action", "passcode_action_confirm");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        } else if (MainActivity.isScreenOn) {
            MainActivity.isScreenOn = false;

            if (PreferencesUtils.getPassEnable(this)) {
                Intent intent = new Intent(this, PatternUnlockActivity.class);
                intent.putExtra("action", "passcode_action_confirm");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        } else {
            // A true value, set by onCreate or by a back press, means the user is simply returning
            // here, so no prompt is shown.
            if (MainActivity.isSubActivityBack) {

            } else {
                MainActivity.isScreenOn = false;

                if (PreferencesUtils.getPassEnable(this)) {
                    Intent intent = new Intent(this, PatternUnlockActivity.class);
                    intent.putExtra("action", "passcode_action_confirm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Set only by onBackPressed and read by onPause, where it keeps isSubActivityBack from being
     * reset.
     */
    boolean isBackPressed = false;

    /**
     * ButterKnife binds this to the row click. It flips the stored flag and then sets the toggle
     * from the saved value, so the toggle always shows what was stored.
     */
    @OnClick(R.id.lnl_show_dialog_finish)
    void settingDialogWhenFinish(){
        PreferencesUtils.saveShowDialogWhenFinishRecord(SettingActivity.this, !PreferencesUtils.isShowDialogWhenFinishRecord(SettingActivity.this));
        toggleFinishRecord.setChecked(PreferencesUtils.isShowDialogWhenFinishRecord(SettingActivity.this));
    }
}
