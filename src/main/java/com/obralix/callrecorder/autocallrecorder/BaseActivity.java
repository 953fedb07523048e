/*
 * Gives every screen that extends it a typed handle to the application object and a short toast
 * from a string resource.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Common base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
    protected CountDownTimer mCountDownTimer;

    public MyApplication myApplication() {
        return (MyApplication) getApplication();
    }

    public void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }
}
