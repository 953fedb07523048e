package com.obralix.callrecorder.service;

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
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.AlertActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.callrecorder.FileHelper;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.listener.PhonecallReceiver;
import com.obralix.callrecorder.model.CallRecordObj;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.utils.MyViewUtils;
import com.obralix.callrecorder.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Records one call per start. It creates the output file and database row, starts MediaRecorder,
 * and stops itself when a PHONE_STATE broadcast reports IDLE. wrapperView is static, so the alert
 * overlay is shared by every instance.
 */
public class RecordServiceDefault extends Service implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private static final int RECORDING_NOTIFICATION_ID = 234364;
    private File recording = null;
    public static RelativeLayout wrapperView;
    private Context context;
    private MediaRecorder recorder = null;

    public RecordServiceDefault() {
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        mr.release();
    }

    @Override
    public void onRebind(Intent intent) {
    }
    /**
     * Returns the empty output file, or null when the save directory is not writable or any step
     * throws. A database row marked as recording is added, and its id saved to preferences, before
     * the file is created, so a null return can still leave that row behind.
     */
    private File makeOutputFile(SharedPreferences sharedPreferences, String number, boolean isIncoming, boolean startNow) {
        File sampleDir = new File(PreferencesUtils.getSavePath(context));
        if (!sampleDir.exists()) {

            try {
                sampleDir.mkdirs();
            } catch (Exception e) {
                return null;
            }
        } else if (!sampleDir.canWrite())
            return null;
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setName(Utils.getContactName(context, number));
        contactInfo.setPhoneNumber(Utils.standardizeNumber(number));
        contactInfo.setCallType((isIncoming ? 0 : 1));
        contactInfo.setPhoneState(1);
        String extension = "";
        // The stamp has one-second resolution. Two recordings for the same number and direction
        // started within the same second get the same file name.
        String sampleName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy, h:mm aa", Locale.US);
        String date = simpleDateFormat.format(new Date());
        contactInfo.setDate(date);
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm", Locale.US);
        String time = simpleDateFormatTime.format(new Date());
        contactInfo.setTime(time);
        contactInfo.setTimeInMilis(System.currentTimeMillis());
        contactInfo.setRecoding(true);
        int formatExtension = PreferencesUtils.getFileExtension(context);
        // Only MPEG_4, THREE_GPP and AMR_NB map to an extension. Any other format gives a file
        // with no extension.
        try {
            switch (formatExtension) {
                case MediaRecorder.OutputFormat.MPEG_4:
                    extension = ".mpg";
                    break;
                case MediaRecorder.OutputFormat.THREE_GPP:
                    extension = ".3gpp";
                    break;
                case MediaRecorder.OutputFormat.AMR_NB: {
                    extension = ".amr";
                    break;
                }
                default:
                    break;
            }
            StringBuilder sb = new StringBuilder();
            // The number is appended straight after the save path, so that path must end with a
            // separator. For example, save path /rec/ and number 555, incoming, AMR_NB gives
            // /rec/555_<stamp>_in.amr.
            sb.append(PreferencesUtils.getSavePath(context));
            sb.append(number);
            sb.append("_").append(sampleName);
            sb.append(isIncoming ? "_in" : "_out");
            sb.append(extension);
            String filePath = sb.toString();
            // Removes only the first '+', so +123 becomes 123.
            if (filePath.contains("+")) {
                int startPos = filePath.indexOf("+");
                String part1 = filePath.substring(0, startPos);
                String part2 = filePath.substring(startPos + 1);
                filePath = part1 + part2;
            }
            Log.d("path", filePath);
            File fileOb = new File(filePath);
            // The stored record path and file name come from the path after one '+' removal.
            contactInfo.setRecordPath(fileOb.getAbsolutePath());
            contactInfo.setFileName(fileOb.getName());
            SQLController sqlController = SQLController.getInstance(RecordServiceDefault.this.getApplicationContext());
            long id = sqlController.addCall(contactInfo);
            Log.e("Namtest ID true", "" + id);
            // onDestroy reads this id back to clear the recording flag of this row.
            PreferencesUtils.saveIdContactRecoding(RecordServiceDefault.this.getApplicationContext(), id);
            // This runs on the already stripped path, so it changes something only when the path
            // held a second '+'. The record path saved above still contains that second '+'.
            if (filePath.contains("+")) {
                int startPos = filePath.indexOf("+");
                String part1 = filePath.substring(0, startPos);
                String part2 = filePath.substring(startPos + 1);
                filePath = part1 + part2;
            }
            Log.d("temppaths", filePath);
            File file = new File(filePath);
            // createNewFile returns false without throwing when the file already exists. The
            // existing file is then returned and reused.
            file.createNewFile();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies fileOb into the save directory under the same name, then deletes fileOb. Returns
     * silently when the directory is not writable. An IOException from the copy propagates with
     * both channels closed.
     */
    private void moveFile(File fileOb) throws IOException {
        File sampleDir = new File(PreferencesUtils.getSavePath(context));
        File f2;
        if (!sampleDir.exists()) {

            try {
                sampleDir.mkdirs();
            } catch (Exception e) {
                return;
            }
        } else if (!sampleDir.canWrite())
            return;
        f2 = new File(sampleDir, fileOb.getName());
        FileChannel source = null;
        FileChannel destination = null;
        try {
            destination = new FileOutputStream(f2).getChannel();
            source = new FileInputStream(fileOb).getChannel();
            source.transferTo(0, source.size(), destination);
            source.close();
            fileOb.delete();
        } finally {
            // Closing source a second time has no effect after the close above. This call covers
            // the exception paths.
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    @SuppressLint("NewApi")
    private void updateNotification(Boolean raised) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (raised) {
            int notifyId = MyViewUtils.getSmallIconNotifyId();
            Bitmap icon = MyViewUtils.getLargeIconNotify(this);
            CharSequence tickerText = getString(R.string.app_name);
            long when = System.currentTimeMillis();
            Context context = getApplicationContext();
            CharSequence contentTitle = getString(R.string.app_name);
            CharSequence contentText = getString(R.string.notification_content_recording);
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(context).setContentTitle(contentTitle).setContentText(contentText)
                    .setContentIntent(contentIntent).setSmallIcon(notifyId).setTicker(tickerText)
                    .setLargeIcon(icon).setWhen(when).build();
            notification.flags = Notification.FLAG_NO_CLEAR;
            notificationManager.notify(RECORDING_NOTIFICATION_ID, notification);
        } else {
            notificationManager.cancel(RECORDING_NOTIFICATION_ID);
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Teardown order is receiver, recorder, overlay, then the database flag and saved preferences.
     * unregisterReceiver throws when the receiver was never registered, as when start ended early.
     * That exception is swallowed so the rest still runs.
     */
    @Override
    public void onDestroy() {
        Log.e("NAM NAM", "Service onDestroy");
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (recorder != null) {
            try {
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("NAM NAM", "Service onDestroy Recorder");
        }

        if (wrapperView != null) {
            try {
                WindowManager wmInflate = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wmInflate.removeView(wrapperView);
                wrapperView = null;
            } catch (Exception e) {
            }
        }

        // This is the id saved by makeOutputFile. When no row was added in this run, it is
        // whatever was saved last, which is -1 after a previous onDestroy.
        long idContactRecoded = PreferencesUtils.getIdContactIsRecoding(getApplicationContext());
        Log.e("Namtest ID false", "" + idContactRecoded);
        SQLController sqlController = SQLController.getInstance(getApplicationContext());
        sqlController.updateIsRecoding((int) idContactRecoded, false);


        // Reset so a later start or restart does not see this call as still recording.
        PreferencesUtils.saveIdContactRecoding(context, -1);
        PreferencesUtils.savePathContactRecoding(context, null);

        if (PreferencesUtils.getShowNotification(context))
            updateNotification(false);
        stopForeground(true);

        super.onDestroy();
    }

    /**
     * Each start builds a new MediaRecorder; a recorder still running from an earlier start is
     * released first and its row no longer marked as recording. The intent is null when the
     * system restarts the service. In that case the recording field decides, and it is null on a
     * fresh instance, so the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Nam onStartCommand", startId + "");
        this.context = this;
        if (recorder != null) {
            recorder.release();
            SQLController.getInstance(getApplicationContext()).updateIsRecoding((int) PreferencesUtils.getIdContactIsRecoding(getApplicationContext()), false);
        }
        recorder = new MediaRecorder();
        String phoneNumber = "";
        boolean isIncoming = false;
        Context applicationContext = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        int formatExtension = PreferencesUtils.getFileExtension(context);
        int audioSource = PreferencesUtils.getAudioSource(applicationContext);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            phoneNumber = bundle.getString("number_phone");
            // call_type true means incoming. A missing number becomes the unknown-number string,
            // which is also used in the file name.
            isIncoming = bundle.getBoolean("call_type");

            if (phoneNumber == null || phoneNumber.isEmpty()) {
                phoneNumber = getString(R.string.unknown_number);
            }
            // set name receord file
            recording = makeOutputFile(sharedPreferences, phoneNumber, isIncoming, true);
        }
        // The stop runs on a separate thread after 100 ms, not inside this call. START_NOT_STICKY
        // keeps the system from restarting the service.
        if (recording == null) {
            recorder = null;
            Thread closeService = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                        if (PreferencesUtils.getShowNotification(RecordServiceDefault.this))
                            updateNotification(false);
                        stopForeground(true);
                        stopSelf();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            closeService.start();
            return START_NOT_STICKY;
        }

            try {
                // Preference value 1 selects VOICE_CALL, and any other value falls back to MIC.
                // The encoder is AMR_NB whatever output format was chosen.
                recorder.setAudioSource((audioSource == 1) ? MediaRecorder.AudioSource.VOICE_CALL : MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(formatExtension);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } catch (Exception e) {
                // The recorder cannot be set up, so nothing records: it is released and the service
                // stops, which clears the row's recording flag in onDestroy.
                e.printStackTrace();
                recorder.release();
                recorder = null;
                stopSelf();
                return START_NOT_STICKY;
            }
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.setOnInfoListener(this);
            recorder.setOnErrorListener(this);
            try {
                recorder.prepare();
            } catch (IOException e) {
                recorder.release();
                recorder = null;
                stopSelf();
                return START_NOT_STICKY;
            }

            try {
                recorder.start();
            } catch (Exception ex) {
                // call start 1 fail -> call start 2
                recorder.reset();
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setOutputFormat(formatExtension);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(recording.getAbsolutePath());
                recorder.setOnInfoListener(this);
                recorder.setOnErrorListener(this);
                try {
                    recorder.prepare();
                } catch (IOException e) {
                    recorder.release();
                    recorder = null;
                    stopSelf();
                    return START_NOT_STICKY;
                }
                try {
                    recorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A new Handler binds to the current thread's looper. With a delay of 0, the
                    // file delete and the alert run after onStartCommand returns.
                    Handler handlerFail = new Handler();
                    handlerFail.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                recording.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            showDialogAlertRecorder();
                        }
                    }, 0);
                }
                // Same notification id as the one below, so the later notify replaces this one.
                if (PreferencesUtils.getShowNotification(context))
                    updateNotification(true);

            }
        PreferencesUtils.savePathContactRecoding(applicationContext, recording.getAbsolutePath());
        CallRecordObj callRecordObj = new CallRecordObj();
        callRecordObj.setNumber(phoneNumber);
        callRecordObj.setPath(recording.getAbsolutePath());
        callRecordObj.setCommingCall(isIncoming);
        callRecordObj.setName(FileHelper.getNameFileRecordFromPath(recording.getAbsolutePath()));
        PreferencesUtils.saveCurrCallRecordObj(getApplicationContext(), callRecordObj);
        if(PreferencesUtils.getShowNotification(context))
            updateNotification(true);
        // The IDLE state from this broadcast is what ends the recording. Without this receiver the
        // service runs until it is stopped elsewhere.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        context.registerReceiver(receiver, intentFilter);
        // The default return from Service is START_STICKY, so after being killed the service can
        // be restarted with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Only IDLE acts, and other states are ignored. The saved call list is cleared before the
     * service stops. onDestroy then releases the recorder and clears the database flag.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            Bundle bundle = intent.getExtras();
            String extra_state = bundle.getString("state");
            Log.d("abc", "Nam test BroadcastReceiver: " + extra_state);
            if (extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                PhonecallReceiver.saveListCall(context, new ArrayList<>());
                if (PreferencesUtils.getShowNotification(RecordServiceDefault.this))
                    updateNotification(false);
                stopForeground(true);
                stopSelf();
            }


        }
    };

    public void showDialogAlertRecorder() {
        // Shows at most one alert. It returns when the overlay already exists or AlertActivity
        // reports being created.
        if (wrapperView != null || AlertActivity.isCreate)
            return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width =  (int) (metrics.widthPixels * 0.9);
        // Full-screen overlay above other apps; it needs overlay permission, and from Android 8
        // apps may add only the application-overlay type. If addView fails, the code below falls
        // back to AlertActivity.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, // Width
                WindowManager.LayoutParams.MATCH_PARENT, // Height
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, // Type
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, // Flags
                PixelFormat.TRANSLUCENT// Format
        );
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        wrapperView = new RelativeLayout(context){

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean result;
                // Only Back is consumed. It dismisses the overlay and stops the service, like the
                // OK button. Other keys pass through.
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    try {
                        WindowManager wmInflate = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        wmInflate.removeView(wrapperView);
                        wrapperView = null;
                        if (PreferencesUtils.getShowNotification(RecordServiceDefault.this))
                            updateNotification(false);
                        stopForeground(true);
                        stopSelf();
                    }catch (Exception e){}
                    result = true;
                }else
                    result = super.dispatchKeyEvent(event);
                return result;
            }
        };
        // Final alias for the click listener, which must remove this exact view even after
        // wrapperView is reset to null.
        final RelativeLayout dialogView = wrapperView;

        View root = View.inflate(context, R.layout.dialog_alert, dialogView);
        String fontPath = "fonts/sf-ui-text-medium.ttf";
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);

        String fontPathRegular = "fonts/sf-ui-text-regular.ttf";
        Typeface tfRegular = Typeface.createFromAsset(context.getAssets(), fontPathRegular);

        TextView txtTitle = root.findViewById(R.id.aleft_title);
        TextView txtContent = root.findViewById(R.id.content);
        String alertContent = getResources().getString(R.string.alert_content) ;
        txtContent.setText(alertContent);
        txtTitle.setTypeface(tf);
        txtContent.setTypeface(tfRegular);
        Button btnOk = root.findViewById(R.id.btn_ok);
        btnOk.setTypeface(tfRegular);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    WindowManager wmInflate = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wmInflate.removeView(dialogView);
                    // Cleared so a later failure can show the alert again.
                    wrapperView = null;
                    if (PreferencesUtils.getShowNotification(RecordServiceDefault.this))
                        updateNotification(false);
                    stopForeground(true);
                    stopSelf();
                } catch (Exception e) {
                }
            }
        });
        try {
            wm.addView(wrapperView, params);
        } catch (Exception e) {
            // overlay could not be added: show the alert in an activity instead, and clear the
            // overlay that was never shown so a later alert is not skipped
            wrapperView = null;
            Intent intent = new Intent(this, AlertActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            if (PreferencesUtils.getShowNotification(this))
                updateNotification(false);
            stopForeground(true);
            stopSelf();
        }

    }
}
