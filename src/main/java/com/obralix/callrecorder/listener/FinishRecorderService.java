/*
 * Shows a floating dialog after a call recording ends, drawn over other apps as a system overlay
 * window. onCreate inflates the layout and, if overlays are allowed, adds it to the WindowManager,
 * then posts initViews to fill it from the call record that PreferencesUtils holds. Both buttons
 * end the service, and onDestroy clears that stored record and detaches the overlay. If the
 * inflate, the permission check, the record lookup or view setup fails, the service stops itself
 * instead of showing a partial dialog.
 */
package com.obralix.callrecorder.listener;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.model.CallRecordObj;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.AppLogger;
import com.obralix.callrecorder.view.PlayFileRecorderView;

public class FinishRecorderService extends Service {
    /**
     * Holds the service itself, while getContext returns the application context; both are used as
     * plain contexts for preferences and views.
     */
    private Context mContext;
    private final String TAG = getClass().getSimpleName();
    private View promptsView;
    private WindowManager windowManager;
    private FrameLayout mLayoutAdsContainer;
    long time;

    private Context getContext() {
        return getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        try {
            promptsView = LayoutInflater.from(mContext).inflate(R.layout.finish_recorder_call_dialog, null);
        } catch (Exception e) {
            // stopSelf only schedules the stop, so the early return is what keeps the null
            // promptsView from being used; onDestroy then skips the removal because promptsView is
            // null.
            stopSelf();
            return;
        }

        // Runs before the UI flags are set, so the overlay may already be attached when they are
        // applied; if the permission is missing the service is stopping but onCreate still
        // finishes.
        checkPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            promptsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            promptsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Binding is deferred to the view's message queue rather than done inline, and any
        // exception while binding ends the service.
        promptsView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    initViews();
                } catch (Exception exx) {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // Clearing the stored record means a later start of this service finds no record and
            // stops in initViews instead of showing the same call again.
            PreferencesUtils.saveCurrCallRecordObj(this, null);
            if (promptsView != null && windowManager != null) {
                // removeView is inside the try because the view may never have been added, for
                // example when overlay permission was denied.
                windowManager.removeView(promptsView);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void initViews() {
        // The dialog depends entirely on this stored record; without one there is nothing to show,
        // so the service stops.
        final CallRecordObj recordObj = PreferencesUtils.getCurrCallRecordObj(getContext());
        if (recordObj == null) {
            stopSelf();
            return;
        }
        final TextView tvPhone = promptsView.findViewById(R.id.tv_phone);
        final TextView tvName = promptsView.findViewById(R.id.tv_name);
        final CheckedTextView checkView = promptsView.findViewById(R.id.ckTextView);
        checkView.setCheckMarkDrawable(PreferencesUtils.isShowDialogWhenFinishRecord(getContext()) ? R.drawable.ic_checkbox_active : R.drawable.ic_checkbox_call);
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the saved preference, then re-reads it to pick the check mark, so the icon
                // always matches what was stored.
                PreferencesUtils.saveShowDialogWhenFinishRecord(getContext(), !PreferencesUtils.isShowDialogWhenFinishRecord(getContext()));
                checkView.setCheckMarkDrawable(PreferencesUtils.isShowDialogWhenFinishRecord(getContext()) ? R.drawable.ic_checkbox_active : R.drawable.ic_checkbox_call);
            }
        });
        final FrameLayout adsContainer = promptsView.findViewById(R.id.view_banner_ads);
        // The banner is inflated into the container only when ads are not removed; otherwise the
        // container is left as the layout defines it.
        if (!AdsUtils.isRemoveAds()) {
            AdsUtils.inflateBannerFinishRecord(getContext(), adsContainer);
        }

        final PlayFileRecorderView playFileView = promptsView.findViewById(R.id.play_file_view);
        playFileView.setRecordPathFile(recordObj.getPath());
        tvPhone.setText(recordObj.getNumber());
        // The left-hand icon tells incoming from outgoing calls; the other three drawable slots
        // are cleared with 0.
        tvPhone.setCompoundDrawablesWithIntrinsicBounds(recordObj.isCommingCall() ? R.drawable.incoming_small : R.drawable.outcoming_small, 0, 0, 0);
        tvName.setText(recordObj.getName());
        final Button btnOpenApp = promptsView.findViewById(R.id.btn_open_app);
        btnOpenApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCurrApp();
                // Runs even when the launch fails, because openCurrApp swallows its own
                // exceptions.
                stopSelf();
            }
        });

        final Button btnDismiss = promptsView.findViewById(R.id.btn_dissmiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
    }

    private void openCurrApp() {
        try {
            PackageManager manager = getContext().getPackageManager();
            // Returns null when the package has no launcher activity, in which case nothing is
            // started.
            Intent i = manager.getLaunchIntentForPackage(getContext().getPackageName());
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(i);
            }
        } catch (Exception e) {

        }
    }

    public void checkPermission() {
        try {
            // From Android 6 the overlay permission is granted at runtime and must be checked;
            // earlier versions go straight to adding the overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(mContext)) {
                    stopSelf();
                } else {
                    displayOverdraw();
                }
            } else {
                displayOverdraw();
            }
        } catch (Exception e) {
            // The overlay could not be added, so nothing is shown: the service stops.
            stopSelf();
        }
    }

    public void displayOverdraw() {
        AppLogger.d(TAG + " displayOverdraw");
        // Full width, height of its content, not focusable so key input stays with the window
        // behind, and translucent so the dialog's own transparency shows through. From Android 8
        // apps may add only the application-overlay type, not the legacy phone type.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT
        );

        // Asks for portrait and centres the dialog on screen; addView can throw, which
        // checkPermission catches.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.gravity = Gravity.CENTER;
        windowManager.addView(promptsView, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default start behaviour of Service; all setup happens once in onCreate, not
        // per start.
        return super.onStartCommand(intent, flags, startId);

    }
}
