/*
 * Records a phone call into an audio file while the service runs, and tears the recording down
 * when the service is destroyed. onStartCommand registers a receiver and reads a command from the
 * intent: command 2 starts a RecAudio recorder into a file named by FileHelper, and command 3
 * stops the service. The receiver also stops the service when a phone-state broadcast reports the
 * idle state. The static RecAudio.isRecording is the shared idle flag, where -1 means idle.
 * onDestroy closes the recorder, removes any alert overlay, and resets the preferences and the
 * database flag that startRecording and others set.
 */
package com.obralix.callrecorder.callrecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.AlertActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.listener.PhonecallReceiver;
import com.obralix.callrecorder.model.CallRecordObj;
import com.obralix.callrecorder.utils.MyViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * MediaRecorder callbacks only log, and onError also releases the recorder that reports the error.
 */
public class RecordService extends Service implements android.media.MediaRecorder.OnErrorListener,
                                                      android.media.MediaRecorder.OnInfoListener {
    Context appContext;
    private static final int RECORDING_NOTIFICATION_ID = 234364;
    private static final String TAG = "CallRecorder";
    private long rec_started;
    private boolean onCall = false;
    private boolean recording = false;
    private boolean silentMode = false;
    private boolean onForeground = false;
    /**
     * Path of the file being recorded, set by startRecording; the "showDialogAleft" action deletes
     * this file.
     */
    private String tmpFile;
    private String fileName;
    boolean isCommingCall;
    /**
     * Created anew by each startRecording call; onDestroy closes it and sets it to null.
     */
    RecAudio ra;
    int soundtype;
    /**
     * Taken from the start intent; when true the Lame encoder is tried first, and a failed load
     * falls back to WAV.
     */
    boolean isMp3;
    /**
     * Any action other than the three custom ones is treated as a phone-state change, and only the
     * idle state acts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("showNotificationOn")) {
                showNotification(true);
            } else if (action.equals("showNotificationOff")) {
                showNotification(false);
            } else if (action.equals("showDialogAleft")) {
                showDialogAlert(tmpFile);
            } else {
                try {
                    // A broadcast without extras or without a state throws inside the try and is
                    // ignored by the empty catch.
                    String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // stop call
                        PhonecallReceiver.saveListCall(context, new ArrayList<>());
                        // Marks the recorder idle, so that the next start command (command 2) can
                        // begin a new recording.
                        RecAudio.isRecording = -1;
                        stopService();
                    }
                } catch (Exception e) {}
            }
        }
    };

    SharedPreferences m_prefs;
    
    private String calltype = null;
    private String mPhoneNumber = null;
    private boolean isLinked = false;
    private boolean isAutoSyncEnabled = false;

    boolean displayNotifications = false;
    boolean playsound = false;
    boolean displaypostcallmenu = false;
    int auto_sync = 0;
    float volume = 0f;
    int mAudioFormat = 0;
    /**
     * Static, so the overlay outlives a single service instance; non-null means an alert is on
     * screen, and showDialogAlertRecorder will not add a second one.
     */
    public static RelativeLayout wrapperView;

    public static final String PREF_AUDIO_FORMAT = "PREF_AUDIO_FORMAT";


    /**
     * True only when the preference is on, callObj is non-null and its path exists on disk; the
     * null check runs before getPath so a null object cannot throw.
     */
    private boolean isNeedShowDialogWhenFinishRecordCall(CallRecordObj callObj) {
        return PreferencesUtils.isShowDialogWhenFinishRecord(getContext()) && callObj != null
                && new File(callObj.getPath()).exists();
    }

    /**
     * getLaunchIntentForPackage gives null when the package has no launcher activity, and then
     * nothing is started.
     */
    private void openCurrApp() {
        try {
            Context context = getContext();
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    /**
     * Static, so code without a service instance can cancel the recording notification by its
     * fixed id.
     */
    public static void removeNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(RECORDING_NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        m_prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "RecordService::onDestroy calling recorder.release(0)");
        try {
            // Unregistering a receiver that was never registered throws, for example when the
            // service is destroyed before onStartCommand runs; the catch absorbs that.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (wrapperView != null) {
            try {
                WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                // The overlay belongs to the window manager, not to the service, so it stays on
                // screen unless it is removed here.
                wm.removeView(wrapperView);
                wrapperView = null;
            } catch (Exception e) {
            }

        }

        Log.i(TAG, "RecordService::onDestroy calling recorder.release(1)");

        try {
            if (ra != null) {
                ra.close();
                ra=null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Record Service onDestroy error", e);
        }

        // The stored contact id is narrowed to int, and that row's recording flag is cleared; the
        // preferences are then reset to -1 and null so no call looks in progress.
        long idRecoding = PreferencesUtils.getIdContactIsRecoding(this);
        SQLController.getInstance(getApplicationContext()).updateIsRecoding((int) idRecoding, false);

        PreferencesUtils.saveIdContactRecoding(appContext, -1L);
        PreferencesUtils.savePathContactRecoding(appContext, null);

        // Both branches cancel RECORDING_NOTIFICATION_ID; the first one also calls stopForeground
        // inside a try.
        if (PreferencesUtils.getShowNotification(this)) {
            updateNotification(false);
        } else {
            removeNotification(this);
        }

        stopForeground(true);
        onForeground = false;
        super.onDestroy();
    }

    @Override
    public void onError(MediaRecorder arg0, int arg1, int arg2) {
        Log.e(TAG, "RecordService got MediaRecorder onError callback with what: " + arg1
                + " extra: " + arg2);
        // Only the recorder passed to the callback is released; ra is not changed here.
        arg0.release();

    }

    @Override
    public void onInfo(MediaRecorder arg0, int arg1, int arg2) {
        Log.i(TAG, "RecordService got MediaRecorder onInfo callback with what: " + arg1
                + " extra: " + arg2);

    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registered before the recording starts, so the recorder thread's "showNotificationOn"
        // is not lost.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("showNotificationOn");
        receiverFilter.addAction("showNotificationOff");
        receiverFilter.addAction("showDialogAleft");
        receiverFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(receiver, receiverFilter);
        if (intent != null) {
            // Missing extras give 0, which matches no case, so the intent is ignored.
            int command = intent.getIntExtra("commandType", 0);
            switch (command) {
                case 2: {
                    // A start command that arrives while isRecording is 0 or more is dropped, so
                    // one call never gets two recorders.
                    if (RecAudio.isRecording < 0) {
                        mPhoneNumber = intent.getStringExtra("phoneNumber");
                        // Both flags default to true when the extra is absent.
                        isCommingCall = intent.getBooleanExtra("isCommingCall", true);
                        isMp3 = intent.getBooleanExtra("isMp3", true);
                        // Set to 0 before starting, so a second start command that arrives during
                        // setup is already rejected.
                        RecAudio.isRecording = 0;
                        startRecording(mPhoneNumber);
                    }
                    break;
                }
                case 3: {
                    RecAudio.isRecording = -1;
                    stopService();
                }

            }

        }

        // Returns the Service default restart policy; a restart can deliver a null intent, which
        // the null check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Stores the extension setting that startRecording uses when the MP3 encoder cannot be loaded.
     */
    private void setWav() {
        PreferencesUtils.setFileExtension(appContext, 5);
    }


    private void showDialogAlert(final String path) {
        // A zero-delay post on the calling thread's looper runs the delete and the overlay after
        // the current broadcast has been handled.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    File recordFile = new File(path);
                    // File.delete reports failure by returning false, not by throwing, and that
                    // result is ignored.
                    recordFile.delete();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                showDialogAlertRecorder();
            }
        }, 0);
    }

    /**
     * Picks the extension from isMp3 and the encoder load. For example, isMp3 true and loadLame
     * false give setWav and a ".wav" name. It then starts recording and saves the path and a
     * CallRecordObj to preferences, so other components can find the current recording.
     */
    private void startRecording(String number) {

        try {
            ra = new RecAudio(appContext);
            if (!isMp3) {
                tmpFile = FileHelper.getFilename(appContext, number, isCommingCall, ".wav");
            } else {
                if (ra.loadLame(mAudioFormat)) {
                    tmpFile = FileHelper.getFilename(appContext, number, isCommingCall, ".mp3");
                } else {
                    setWav();
                    tmpFile = FileHelper.getFilename(appContext, number, isCommingCall, ".wav");
                }
            }

            // Settings must be loaded with the chosen file before start, because start records
            // into that file.
            ra.loadSettings(tmpFile);
            ra.start();
            rec_started = System.currentTimeMillis();

            PreferencesUtils.savePathContactRecoding(this, tmpFile);

            CallRecordObj callObj = new CallRecordObj();
            callObj.setNumber(number);
            callObj.setPath(tmpFile);
            callObj.setCommingCall(isCommingCall);
            callObj.setName(FileHelper.getNameFileRecordFromPath(tmpFile));
            PreferencesUtils.saveCurrCallRecordObj(getApplicationContext(), callObj);

        } catch (Exception e) {
            Log.e(TAG, "RecordService::onStart caught unexpected exception", e);
            // On failure the recorder is closed, but ra keeps its reference, and tmpFile may
            // already point at a file name.
            if (ra != null)
                ra.close();
        }

    }

    private void stopService() {
        Log.d("Call recorder: ", "RecordService stopService");
        // stopSelf leads to onDestroy, where all cleanup happens.
        stopSelf();
    }

    public void showDialogAlertRecorder() {

        // AlertActivity.isCreate prevents showing the overlay while the activity fallback is
        // already open.
        if (wrapperView == null && !AlertActivity.isCreate) {
            int widthWrap = (int) (appContext.getResources().getDisplayMetrics().widthPixels * 0.9);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    // From Android 8 apps may add only the application-overlay type.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
            final WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            // Overrides key dispatch so that BACK removes the overlay, clears the static reference
            // and stops the service; all other keys take the normal path.
            wrapperView = new RelativeLayout(appContext) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean result = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        try {
                            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                            wm.removeView(wrapperView);
                            wrapperView = null;
                            stopService();
                        } catch (Exception e) {
                        }
                        result = true;
                    } else {
                        result = super.dispatchKeyEvent(event);
                    }
                    return result;
                }
            };

            // Inflates the alert layout directly into wrapperView, so removing wrapperView removes
            // the whole dialog.
            View view = View.inflate(appContext, R.layout.dialog_alert, wrapperView);

            TextView alertTitle = view.findViewById(R.id.aleft_title);
            TextView alertContent = view.findViewById(R.id.content);
            alertContent.setText(getResources().getString(R.string.alert_content));
            Button btnOk = view.findViewById(R.id.btn_ok);
            // The OK button does the same teardown as BACK: it removes the overlay, clears the
            // reference and stops the service.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("unused")
                @Override
                public void onClick(View arg0) {

                    try {
                        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(wrapperView);
                        wrapperView = null;
                        stopService();
                    } catch (Exception e) {
                    }
                }
            });
            try {
                wm.addView(wrapperView, params);
            } catch (Exception e) {
                // Overlay not allowed: fall back to an activity, and clear the overlay that was
                // never shown so a later alert is not skipped
                wrapperView = null;
                Intent shutdown = new Intent(this, AlertActivity.class);

                shutdown.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shutdown);
                stopService();
            }
        }
    }

    /**
     * Does nothing when the notification preference is off, so the receiver's on/off actions take
     * effect only with that setting enabled.
     */
    public void showNotification(boolean show) {
        if (PreferencesUtils.getShowNotification(appContext))
            updateNotification(show);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    @SuppressLint("NewApi")
    private void updateNotification(Boolean status) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (status) {
            int icon = MyViewUtils.getSmallIconNotifyId();
            Bitmap largeIcon = MyViewUtils.getLargeIconNotify(RecordService.this);
            CharSequence tickerText = getString(R.string.app_name);
            long when = System.currentTimeMillis();

            Context context = getApplicationContext();
            CharSequence contentTitle = getString(R.string.app_name);
            CharSequence contentText = getString(R.string.notification_content_recording);
            Intent notificationIntent = new Intent();
            // The pending intent wraps an empty Intent with no target component.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    0);

            Notification notification = new Notification.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(icon)
                    .setLargeIcon(largeIcon)
                    .setTicker(tickerText)
                    .setWhen(when).build();
            // Assignment replaces every flag the builder set, leaving only auto-cancel.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(RECORDING_NOTIFICATION_ID, notification);

        } else {
            mNotificationManager.cancel(RECORDING_NOTIFICATION_ID);

            try {
                // stopForeground is called even if the service never entered the foreground, and
                // any exception is ignored.
                stopForeground(true);
            } catch (Exception e) {}
        }

    }

}
