package com.obralix.callrecorder.autocallrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Splash view for the application
 */
public class SplashActivity extends BaseActivity {
    private CountDownTimer countDownTimer;

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Utils.isShowAds()){
            /* init content for full ad */
            myApplication().initOnCreateFullAd();
        }
        runSplash();
    }
    /* check fullAdOnCreate is load success */
    private boolean fullAdOnCreateIsLoadedSuccess(){
        // The null check covers the case where the ad was never initialized.
        return myApplication().mOncreateFullAd != null && myApplication().mOncreateFullAd.isLoaded();
    }

    private void runSplash(){

        // Waits up to 3 seconds and checks every 100 ms whether the full ad has loaded. The timer
        // runs whether or not ads are shown, so the splash always ends within 3 seconds, unless it
        // is destroyed first.
        countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(3), 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // leave early once the full ad is loaded
                if (fullAdOnCreateIsLoadedSuccess()){
                    // onFinish is called by hand here, and cancel then stops the timer's own call,
                    // so MainActivity is started only once.
                    onFinish();
                    this.cancel();
                }

            }

            @Override
            public void onFinish() {
                Intent mainActivity = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(mainActivity);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        };
        countDownTimer.start();
    }
}
