package com.obralix.callrecorder.autocallrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obralix.callrecorder.R;

/**
 * Shows the "cannot record" alert when it cannot be drawn over other apps.
 */
public class AlertActivity extends Activity {
    /** True while the alert is on screen, so no second alert is raised. */
    public static boolean isCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCreate = true;
        setContentView(R.layout.dialog_alert);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        isCreate = false;
        super.onDestroy();
    }
}
