package com.obralix.callrecorder.autocallrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.MyViewUtils;

/**
 * Shows the app's name and installed version.
 */
public class AboutActivity extends BaseActivity {
    boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_app_name)).setText(getPackageManager().getApplicationLabel(getApplicationInfo()));
        ((TextView) findViewById(R.id.tv_version)).setText(MyViewUtils.getVersionCodeApp(this));
        // Opened from settings, so the first onResume needs no pattern prompt.
        MainActivity.isSubActivityBack = true;
    }

    @Override
    public void onBackPressed() {
        // Set before finishing so onPause keeps isSubActivityBack and settings asks for no pattern.
        isBackPressed = true;
        MainActivity.isSubActivityBack = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if (!isBackPressed) {
            MainActivity.isSubActivityBack = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the pattern after home, after the screen came on, or on a return from outside
        // the app, as the other screens do.
        if (MainActivity.isHomeClick || MainActivity.isScreenOn || !MainActivity.isSubActivityBack) {
            MainActivity.isHomeClick = false;
            MainActivity.isScreenOn = false;
            MainActivity.isSubActivityBack = true;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent intent = new Intent(this, PatternUnlockActivity.class);
                intent.putExtra("action", "passcode_action_confirm");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    }
}
