/*
 * Plays one call recording and shows its contact and file details, with controls to seek, pause,
 * step to the neighbouring recording, share, delete, mark as favourite or open it in the editor
 * screen. The recording arrives as a serializable ContactInfo extra; initInfor fills the views and
 * passes the path to playFile, which rebuilds the MediaPlayer and starts the seekUpdation loop
 * that handler and run repeat every 100 ms. Incoming calls, audio focus loss and onPause each
 * pause playback and drop the keep-screen-on flag. Screen-on broadcasts and onResume read and
 * reset static flags in MainActivity to decide when to show the pattern unlock screen. onDestroy
 * undoes what onCreate registered and clears the static instance.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.adapter.MainAdapter;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.maker.RingtoneEditActivity;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.model.GroupContactInfo;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PlayFileRecoderActivity extends BaseActivity {
    /**
     * Assigned near the end of onCreate and cleared in onDestroy; the screen receiver and the
     * player's error listener use it as their Context, so they rely on it being set while this
     * screen is alive.
     */
    public static PlayFileRecoderActivity instance = null;
    /**
     * Loaded from assets at the start of onCreate, before initView applies them, and reloaded on
     * every creation; being static they stay reachable after this screen closes.
     */
    public static Typeface faceMedium, faceLight, faceBold, faceRegular;
    /**
     * Extra key for the ContactInfo this screen receives, and also the key used when forwarding
     * the recording to RingtoneEditActivity.
     */
    public static String CONTACT_INFO_DATA = "contact_info_data";
    Context context;
    /**
     * Refers to the same list object as MainAdapter.lastLoadedContacts, so changes made there show up
     * in prev/next.
     */
    ArrayList<GroupContactInfo> allContactFull = MainAdapter.lastLoadedContacts;
    TelephonyManager mTelephonyManager;
    /**
     * Holds the delete confirmation dialog so the ok and cancel listeners, which are created
     * before the dialog exists, can dismiss it once clicked.
     */
    Dialog dialog;
    private ContactInfo mContactInfo;
    /**
     * Filled in initView from a string resource and used by seekUpdation only for positions past
     * one hour, where it receives hours, minutes and seconds in that order.
     */
    private String mTimerFormat = "";
    private ImageButton btnPlayPause, btnPlayprevious, btnPlayNext;
    private MediaPlayer mPlayer;
    private SeekBar progressSeekbar;
    private TextView elapseTime, durationTime, tvName, tvPhone, tvFileName, tvFileSize, tvFilePath;
    private LinearLayout imageBack, imageUpload, imageDelete, layoutFavor, layoutEditFile;
    private ImageView imageFavor;
    private FrameLayout viewAdsBottom;
    private AudioManager mAudioManager;
    /**
     * Set by onBackPressed so the onPause that follows leaves MainActivity.isSubActivityBack at
     * true.
     */
    boolean isBackPressed = false;
    /**
     * True between onResume and onPause; the screen-on receiver only opens the unlock screen while
     * this is true.
     */
    private boolean isResumed = false;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Both ringing and off-hook pause playback; idle does nothing, so audio does not
            // resume on its own after a call.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Any exception here is swallowed so a call-state change cannot bring down the
                    // screen.
                    try {
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mPlayer.pause();
                            btnPlayPause.setImageResource(R.drawable.ic_play_normal);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                // On permanent loss the focus request is given up as well, so the next tap on play
                // goes through play() and must ask for focus again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mPlayer.pause();
                        btnPlayPause.setImageResource(R.drawable.ic_play_normal);
                    }
                    break;
                // Transient loss only pauses; since AUDIOFOCUS_GAIN does nothing, playback is not
                // restarted when focus comes back.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mPlayer.pause();
                        btnPlayPause.setImageResource(R.drawable.ic_play_normal);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    BroadcastReceiver screenOFFandON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off is ignored. On screen on, isScreenOn is raised, but if the passcode is
            // enabled and this screen is in front the receiver clears it again and opens the
            // unlock screen itself, so the isScreenOn branch of onResume does not open it a second
            // time.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                MainActivity.isScreenOn = true;
                if (PreferencesUtils.getPassEnable(instance) && isResumed) {
                    MainActivity.isScreenOn = false;
                    Intent i = new Intent(instance, PatternUnlockActivity.class);
                    i.putExtra("action", "passcode_action_confirm");
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }
            }
        }
    };

    /**
     * Posted by seekUpdation and calling back into it, forming a 100 ms repeat that only stopMedia
     * removes.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            seekUpdation();
        }
    };

    /**
     * Builds and shows an alert at once whose single OK button just dismisses it; the shown dialog
     * is returned.
     */
    private AlertDialog dialogWarning(String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(PlayFileRecoderActivity.this).setTitle(title).setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
        return dialog;
    }

    /**
     * Created while the activity is constructed on the main thread, so run executes on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below can find its views.
        setContentView(R.layout.activity_play_file_recoder);
        // The typefaces are loaded before initView, which applies faceBold, faceMedium,
        // faceRegular and faceLight to its views.
        faceMedium = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-medium.ttf");
        faceLight = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-light.ttf");
        faceBold = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-bold.ttf");
        faceRegular = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-regular.ttf");

        TextView tvFileNameTitle = findViewById(R.id.file_name_title);
        tvFileNameTitle.setTypeface(faceMedium);
        TextView tvFileSizeTitle = findViewById(R.id.file_size_title);
        tvFileSizeTitle.setTypeface(faceMedium);
        TextView tvFilePathTitle = findViewById(R.id.file_path_title);
        tvFilePathTitle.setTypeface(faceMedium);
        viewAdsBottom = findViewById(R.id.view_banner_ads);
        this.context = this;
        // getExtras() is expected to be non-null; when the ContactInfo extra is absent
        // onBackPressed is called to close the screen.
        if (getIntent().getExtras().getSerializable(CONTACT_INFO_DATA) != null) {
            mContactInfo = (ContactInfo) getIntent().getExtras().getSerializable(CONTACT_INFO_DATA);
        } else {
            onBackPressed();
        }
        // initView binds the views and listeners that initInfor then fills and plays into, so this
        // order is required.
        initView();
        initInfor();
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        instance = this;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Drops any earlier request held for this listener; focus is requested only in play().
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        // One receiver handles both screen on and screen off; it is unregistered in onDestroy.
        IntentFilter screenBroadcastFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenBroadcastFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOFFandON, screenBroadcastFilter);
        MainActivity.isSubActivityBack = true;
        // The bottom banner is inflated only when Utils.isShowAds() allows it.
        if (Utils.isShowAds()) {
            callAds();
        }
    }

    private void callAds() {
        AdsUtils.inflateSmartBannerAds(this, viewAdsBottom);
    }

    /**
     * Writes the current recording's details into the views and starts its playback; it runs at
     * creation and again after each previous or next step, so it must reset everything tied to the
     * former recording.
     */
    private void initInfor() {
        tvPhone.setText(mContactInfo.getPhoneNumber());
        // A stored non-empty name is shown as is. Otherwise the name is cleared only when
        // Utils.getContactName returns the phone number itself; in any other case tvName keeps its
        // current text.
        if (mContactInfo.getName() != null && !mContactInfo.getName().equals(""))
            tvName.setText(mContactInfo.getName());
        else
            if (Utils.getContactName(this, mContactInfo.getPhoneNumber()).equals(mContactInfo.getPhoneNumber()))
            tvName.setText("");
        tvFileName.setText(mContactInfo.getFileName());
        tvFileSize.setText(Utils.getFileSizeByPath(mContactInfo.getRecordPath()));
        tvFilePath.setSelected(true);
        tvFilePath.setText(mContactInfo.getRecordPath());
        // An importance of 0 shows the plain star and any other value the active star, the same
        // rule the favourite toggle uses.
        imageFavor.setImageResource((mContactInfo.getImportant() == 0) ? R.drawable.icons_star_menu : R.drawable.icons_star_active);
        // Playback starts last, after every text field has been filled for this recording.
        playFile(mContactInfo.getRecordPath());
    }

    /**
     * Binds the views, applies the typefaces and wires every control listener; it reads the static
     * typefaces, so they must be loaded first.
     */
    private void initView() {
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnPlayprevious = findViewById(R.id.btn_play_previous);
        btnPlayNext = findViewById(R.id.btn_play_next);
        progressSeekbar = findViewById(R.id.progress_seekbar);
        elapseTime = findViewById(R.id.elapse_time);
        durationTime = findViewById(R.id.duration_time);
        elapseTime.setTypeface(faceBold);
        durationTime.setTypeface(faceBold);
        tvName = findViewById(R.id.tv_name);
        tvPhone = findViewById(R.id.tv_phone);
        imageBack = findViewById(R.id.image_back);
        imageUpload = findViewById(R.id.image_upload);
        tvFileName = findViewById(R.id.tv_file_name);
        tvFileSize = findViewById(R.id.tv_file_size);
        tvFilePath = findViewById(R.id.tv_file_path);
        imageDelete = findViewById(R.id.image_del);
        imageFavor = findViewById(R.id.image_favor);
        layoutFavor = findViewById(R.id.layout_favorite);
        layoutEditFile = findViewById(R.id.image_edit_file);

        tvName.setTypeface(faceMedium);
        tvPhone.setTypeface(faceRegular);
        tvFileName.setTypeface(faceLight);
        tvFileSize.setTypeface(faceLight);
        tvFilePath.setTypeface(faceLight);

        mTimerFormat = getString(R.string.timer_format_remain);

        // When mPlayer is null, as after a failed load, isPlaying throws and the catch shows the
        // failed-to-load toast instead.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mPlayer.isPlaying()) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mPlayer.pause();
                        btnPlayPause.setImageResource(R.drawable.ic_play_normal);
                    } else {
                        play();
                    }
                } catch (Exception e) {
                    showToast(R.string.fail_to_load_file);
                }
            }
        });

        // getContactInList returns null at either end of the list or when the current recording is
        // not in it; then the current recording stays as it is.
        btnPlayprevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactInfo con = getContactInList(mContactInfo, false);
                if (con != null) {
                    mContactInfo = con;
                    initInfor();
                }
            }
        });

        btnPlayNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactInfo con = getContactInList(mContactInfo, true);
                if (con != null) {
                    mContactInfo = con;
                    initInfor();
                }
            }
        });

        // playFile sets the bar's maximum to the duration in milliseconds, so progress is already
        // a millisecond position that seekTo can use directly.
        progressSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                updateSeekChange(bar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                updateSeekChange(bar.getProgress());
            }

            // Nothing is done during the drag itself; seeking happens only on touch start and
            // touch stop.
            @Override
            public void onProgressChanged(SeekBar bar, int pro, boolean b) {
            }
        });

        imageBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imageUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                share(mContactInfo.getRecordPath());
            }
        });

        // The confirmation dialog uses a custom layout on a transparent window so only the
        // layout's own background shows. Its width is 90 percent of the display: a 1080 px wide
        // screen gives 972 px, applied once the dialog is shown.
        imageDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.layout_delete_dialog, null);
                TextView tv_title = dialogView.findViewById(R.id.title_dialog);
                TextView tv_mess = dialogView.findViewById(R.id.mess_dialog);
                tv_title.setTypeface(faceMedium);
                tv_mess.setTypeface(faceRegular);
                tv_title.setText(context.getString(R.string.delete_record_title));
                tv_mess.setText(context.getString(R.string.delete_record_content));
                TextView tv_ok = dialogView.findViewById(R.id.btn_ok_dialog);
                tv_ok.setTypeface(faceRegular);
                TextView tv_cancel = dialogView.findViewById(R.id.btn_cancel_dialog);
                tv_cancel.setTypeface(faceRegular);

                tv_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The database row goes first, then the file, and the screen then closes;
                        // onDestroy stops and releases the player.
                        SQLController.getInstance(context).deleteDataContact(mContactInfo);
                        Utils.deleteFile(mContactInfo.getRecordPath());
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                tv_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setView(dialogView);
                dialog = dialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
                dialog.show();
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Toggles between 0 and 1 only: 0 becomes 1, while 1 or any other non-zero value becomes
        // 0. The icon follows the same rule and the new value is written to the database.
        layoutFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactInfo.setImportant(mContactInfo.getImportant() == 0 ? 1 : 0);
                imageFavor.setImageResource((mContactInfo.getImportant() == 0) ? R.drawable.icons_star_menu : R.drawable.icons_star_active);
                SQLController.getInstance(context).updateImportant(mContactInfo);
            }
        });

        // Opens RingtoneEditActivity explicitly by class name with ACTION_EDIT, the record path as
        // data and the ContactInfo as extra; any failure is only logged.
        layoutEditFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mContactInfo.getRecordPath()));
                    intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(CONTACT_INFO_DATA, mContactInfo);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Playback starts only once audio focus is granted; if refused, the screen stays in its paused
     * look and keep-screen-on is cleared.
     */
    private void play() {
        if (mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mPlayer.start();
            btnPlayPause.setImageResource(R.drawable.ic_pause_normal);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            btnPlayPause.setImageResource(R.drawable.ic_play_normal);
        }
    }

    /**
     * Releases any earlier player first so only one exists at a time, then builds a new one for
     * the path and starts it at once. The seek bar's range is set to the duration in milliseconds
     * and the progress loop is started. Any failure, such as a null player, is caught and shown as
     * a toast with keep-screen-on cleared.
     */
    private void playFile(String filename) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            // MediaPlayer.create prepares the player before returning and returns null when the
            // source cannot be opened, which makes the next line throw into the catch.
            mPlayer = MediaPlayer.create(this, Uri.parse(filename));
            mPlayer.setLooping(false);
            mPlayer.start();
            btnPlayPause.setImageResource(R.drawable.ic_pause_normal);
            progressSeekbar.setMax(mPlayer.getDuration());
            durationTime.setText(Utils.formatLongToTimeString(this, mPlayer.getDuration()));
            seekUpdation();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    play();
                }
            });

            // The progress loop only updates while isPlaying is true, so on completion the bar is
            // pushed to the full duration here.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btnPlayPause.setImageResource(R.drawable.ic_play_normal);
                    progressSeekbar.setProgress(mPlayer.getDuration());
                }
            });

            // Returning false tells MediaPlayer the error was not handled, so the completion
            // listener is also called afterwards.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    btnPlayPause.setImageResource(R.drawable.ic_play_normal);
                    Toast.makeText(instance, getString(R.string.fail_to_load_file), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            btnPlayPause.setImageResource(R.drawable.ic_play_normal);
            Toast.makeText(this, getString(R.string.fail_to_load_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Progress and elapsed time are refreshed only while playing, yet run is reposted in every
     * case, so the loop keeps ticking while paused.
     */
    private void seekUpdation() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            progressSeekbar.setProgress(mPlayer.getCurrentPosition());

            // Example: 125000 ms gives 125 s, shown as 02:05; 3725000 ms gives 3725 s, above 3600,
            // so mTimerFormat receives 1, 2 and 5.
            long seconds = mPlayer.getCurrentPosition() / 1000;
            String timeFormat = seconds > 60 * 60
                    ? String.format(Locale.US, mTimerFormat,
                            // hours digits
                            seconds / (60 * 60),
                            // minutes digits
                            (seconds / 60) % 60,
                            // seconds digits
                            seconds % 60)
                    : String.format(Locale.US, "%02d:%02d",
                            // minutes digits
                            (seconds / 60) % 60,
                            // seconds digits
                            seconds % 60);
            elapseTime.setText(timeFormat);
        }
        handler.postDelayed(run, 100);
    }

    /**
     * Shares the recording as a file URI stream typed audio/mpeg through a chooser; a null path
     * shows a warning dialog, and failures inside the send are only logged.
     */
    private void share(String path) {
        try {
            if (path != null && new File(path) != null) {
                try {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
                    email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                    email.setType("audio/mpeg");
                    startActivity(Intent.createChooser(email, "Share file "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                dialogWarning(getResources().getString(R.string.title_warning), "No file was selected!");
            }
        } catch (Exception e) {
            dialogWarning(getResources().getString(R.string.title_warning), getResources().getString(R.string.error_to_send_file));
            e.printStackTrace();
        }
    }

    /**
     * The pending run is removed first so the loop stops touching the player before it is
     * released; stop() may throw IllegalStateException depending on the player's state, which is
     * caught.
     */
    private void stopMedia() {
        handler.removeCallbacks(run);
        try {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on both start and stop of a drag. Seeking happens while playing and while paused, so
     * play resumes from the dragged position.
     */
    private void updateSeekChange(int progress) {
        if (mPlayer != null) {
            mPlayer.seekTo(progress);
        }
    }

    /**
     * Returns null before onCreate has reached its assignment and after onDestroy.
     */
    public static PlayFileRecoderActivity getInstance() {
        return instance;
    }

    /**
     * Finds the neighbour of contact in the flattened list of every group's contacts, matched with
     * equals(). For flattened [A, B, C] with B current, next gives C and previous gives A.
     * Previous from A and next from C both give null, as does a contact not found. Searching only
     * happens when allContactFull holds at least one group; otherwise null.
     */
    public ContactInfo getContactInList(ContactInfo contact, boolean next) {
        // prev survives across group boundaries, so the neighbour found may belong to the next or
        // previous group.
        ContactInfo prev = null;
        if (allContactFull != null && allContactFull.size() > 0) {
            boolean nextIn = false;
            ArrayList<ContactInfo> allContacts;
            for (int i = 0; i < allContactFull.size(); i++) {
                allContacts = allContactFull.get(i).getAllContacts();
                for (ContactInfo con : allContacts) {
                    if (!con.equals(contact)) {
                        if (next) {
                            // When going forward, the first contact seen after the match is the
                            // result.
                            if (nextIn) {
                                return con;
                            }
                            prev = con;
                            continue;
                        }
                    } else {
                        // Once the match is reached while going back, prev still holds the contact
                        // seen just before it, or null when the match came first.
                        if (!next) {
                            return prev;
                        }
                        nextIn = true;
                        prev = con;
                        continue;
                    }
                    // Reached only when going back, recording each non-matching contact as the
                    // candidate predecessor.
                    prev = con;
                }
            }

        }

        return null;
    }

    /**
     * isBackPressed is set before super so the onPause that follows sees it.
     */
    @Override
    public void onBackPressed() {
        isBackPressed = true;
        MainActivity.isSubActivityBack = true;
        super.onBackPressed();
    }

    /**
     * Stops playback and the progress loop, stops call-state updates, gives up audio focus and
     * unregisters the screen receiver, with any unregister error swallowed, then clears instance.
     */
    @Override
    protected void onDestroy() {
        stopMedia();
        MainActivity.isSubActivityBack = true;
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        try {
            unregisterReceiver(screenOFFandON);
        } catch (Exception e) {
        }
        instance = null;
        super.onDestroy();
    }

    /**
     * Pauses audio so it does not keep playing in the background. Leaving by any route other than
     * back sets isSubActivityBack to false, which onResume later reads to decide on showing the
     * unlock screen.
     */
    @Override
    public void onPause() {
        isResumed = false;
        if (!isBackPressed) {
            MainActivity.isSubActivityBack = false;
        }
        if (mPlayer != null && mPlayer.isPlaying()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mPlayer.pause();
            btnPlayPause.setImageResource(R.drawable.ic_play_normal);
        }
        super.onPause();
    }

    /**
     * Checks three flags in priority order: isHomeClick, then isScreenOn, then a false
     * isSubActivityBack. The first that applies is reset, and if the passcode is enabled the
     * unlock screen opens with the confirm action, an existing instance being brought to front.
     * For example, leaving without back sets isSubActivityBack to false in onPause, so on return
     * the third branch resets it and asks for the pattern.
     */
    @Override
    public void onResume() {
        isResumed = true;
        if (MainActivity.isHomeClick) {
            MainActivity.isHomeClick = false;
            MainActivity.isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent i = new Intent(this, PatternUnlockActivity.class);
                i.putExtra("action", "passcode_action_confirm");
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        } else {
            if (MainActivity.isScreenOn) {
                MainActivity.isScreenOn = false;
                if (PreferencesUtils.getPassEnable(this)) {
                    Intent i = new Intent(this, PatternUnlockActivity.class);
                    i.putExtra("action", "passcode_action_confirm");
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }
            } else {
                if (!MainActivity.isSubActivityBack) {
                    MainActivity.isSubActivityBack = true;
                    MainActivity.isScreenOn = false;
                    if (PreferencesUtils.getPassEnable(this)) {
                        Intent i = new Intent(this, PatternUnlockActivity.class);
                        i.putExtra("action", "passcode_action_confirm");
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                    }
                }
            }
        }
        super.onResume();
    }
}
