package com.obralix.callrecorder.autocallrecorder;

import android.content.Intent;
import android.os.Bundle;

/**
 * A screen opened from settings: it keeps the pattern lock's rules of the other screens (no
 * prompt on the way back to settings; a prompt after home, screen-on or a return from outside).
 */
public abstract class SubScreenActivity extends BaseActivity {
    boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
