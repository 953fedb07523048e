/*
 * Full-screen lock that accepts the stored pattern and then finishes, revealing the screen
 * beneath. A static counter allows one live instance: onCreate increments it and onDestroy
 * decrements it. Without an "action" extra it shows the grid only when the lock is enabled and
 * otherwise forwards to MainActivity; with any action the grid is always shown. Each completed
 * drawing is checked as soon as it is detected, with no button. A match resets MainActivity's
 * shared flags so the screen below does not reopen the lock.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.Utils;
import com.obralix.callrecorder.view.PatternView;

import java.util.concurrent.atomic.AtomicInteger;

public class PatternUnlockActivity extends Activity {
	
	public static Typeface faceMedium, faceLight, faceBold, faceRegular;
	/**
	 * Counts instances between onCreate and onDestroy; any value above one means another lock
	 * screen is already alive.
	 */
	public static AtomicInteger activitiesLaunched = new AtomicInteger(0);	
	
    private LinearLayout lockViewContain;
    private LinearLayout openLockView;    
    private PatternView mLockPatternView;
    private PatternView.OnPatternListener mPatternListener;
    private TextView tvPatternHint;
    
    private String action = null;
    /**
     * Read once in onCreate, so a pattern changed while this screen is open is not seen.
     */
    private String appPassword = "";
	private FrameLayout viewAdsBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish does not stop onCreate, so the extra instance returns right after super.onCreate
		// and builds nothing before it is destroyed.
		if (activitiesLaunched.incrementAndGet() > 1) { // disallow creating more than one instance
			finish();
		}
		super.onCreate(savedInstanceState);		
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.activity_pattern_unlock);
		
		faceMedium = Typeface.createFromAsset(getAssets(),
				"fonts/sf-ui-text-medium.ttf");
		faceLight = Typeface.createFromAsset(getAssets(),
				"fonts/sf-ui-text-light.ttf");
		faceBold = Typeface.createFromAsset(getAssets(),
				"fonts/sf-ui-text-bold.ttf");
		faceRegular = Typeface.createFromAsset(getAssets(),
				"fonts/sf-ui-text-regular.ttf");
		
		appPassword = PreferencesUtils.getPass(this);
		try {
			// A launch without extras makes getExtras return null; the resulting exception is
			// ignored and action stays null, selecting the direct-launch path.
			action = getIntent().getExtras().getString("action");
		} catch (Exception e) {
		}
		viewAdsBottom = findViewById(R.id.view_banner_ads);
		if(action == null){
			boolean isPasscodeEnable = PreferencesUtils
					.getPassEnable(PatternUnlockActivity.this);
			if (isPasscodeEnable) {
				lockViewContain = findViewById(R.id.lock_view_contain);
				tvPatternHint = findViewById(R.id.tv_pattern_state);
				openLockView = findViewById(R.id.pattern_unlock_layout);
				tvPatternHint.setTypeface(faceRegular);
				lockViewContain.removeAllViews();
				LayoutInflater.from(this).inflate(R.layout.view_lock_pattern, lockViewContain, true);
				mPatternListener = new LockPatternListener();
				mLockPatternView = lockViewContain.findViewById(R.id.patternView);
				mLockPatternView.setOnPatternListener(mPatternListener);
				mLockPatternView.setSelectedBitmap(R.drawable.border_circle_tranfer);
				mLockPatternView.setSize(3);
				mLockPatternView.setTactileFeedbackEnabled(false);
				mLockPatternView.setInStealthMode(false);
				mLockPatternView.setInErrorStealthMode(false);
				mLockPatternView.onShow();
				mLockPatternView.setVisibility(View.VISIBLE);
			}else{
				// The lock is off, so the app opens straight away and this screen closes without
				// drawing the grid.
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}else{
			lockViewContain = findViewById(R.id.lock_view_contain);
			tvPatternHint = findViewById(R.id.tv_pattern_state);
			openLockView = findViewById(R.id.pattern_unlock_layout);
			tvPatternHint.setTypeface(faceRegular);
			lockViewContain.removeAllViews();
			LayoutInflater.from(this).inflate(R.layout.view_lock_pattern, lockViewContain, true);
			mPatternListener = new LockPatternListener();
			mLockPatternView = lockViewContain.findViewById(R.id.patternView);
			mLockPatternView.setOnPatternListener(mPatternListener);
			mLockPatternView.setSelectedBitmap(R.drawable.border_circle_tranfer);
			mLockPatternView.setSize(3);
			mLockPatternView.setTactileFeedbackEnabled(false);
			mLockPatternView.setInStealthMode(false);
			mLockPatternView.setInErrorStealthMode(false);
			mLockPatternView.onShow();
			mLockPatternView.setVisibility(View.VISIBLE);
		}
		// The banner goes into viewAdsBottom only when Utils.isShowAds allows it.
		if (Utils.isShowAds()) {
			callAds();
			}
	}	
	
	/**
	 * A match unlocks and finishes the screen; a mismatch shows the hint and clears the grid so
	 * the user redraws from the start.
	 */
	private boolean comparePassword(String pass){
		if (pass.equals(appPassword)) {
	    	unlock();
	    	return true;
		}else{			
			vibration(this,150L);
			tvPatternHint.setText(R.string.unlock_pattern_hint_not_match);
			mLockPatternView.clearPattern();
    		return false;
		}
	}
	
	/**
	 * Left empty so back cannot dismiss the lock; only a correct pattern closes it.
	 */
	@Override
	public void onBackPressed() {
	
	}
	
	 
	/**
	 * Resets the three flags that PatternChangePassActivity.onResume checks (isHomeClick false,
	 * isSubActivityBack true, isScreenOn false), so returning to that screen does not immediately
	 * open this lock again.
	 */
	private void unlock(){
    	Log.d("Unlocked", "OK");
    	if(action == null){
    		
    	}
        if(MainActivity.isHomeClick){
    		MainActivity.isHomeClick = false;
    	}
    		if(!MainActivity.isSubActivityBack){
    			MainActivity.isSubActivityBack = true;
    		}
    		if(MainActivity.isScreenOn){
    			MainActivity.isScreenOn = false;
    		}
        finish();
    }
    
    @Override
    public void finish() {
        super.finish();
    }
    
    @Override
    public void onDestroy() {
        // Also runs for an extra instance that finished in onCreate, so the counter returns to the
        // live count; a second launch raises it to 2, then its onDestroy brings it back to 1.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }
    
    public void onPause()
    {
    	super.onPause();
    }
    
    public void onResume()
    {
    	super.onResume();
    }
    
    public void vibration(Context context, long milliseconds){
			Log.d("Vibration", "disable");
	}
    
    private class LockPatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {
        	Log.d("onPatternStart" , "4");
        }

        @Override
        public void onPatternDetected() {
        	// Called once a drawing is complete; the check happens right away, so a wrong drawing
        	// is cleared before the next attempt.
        	Log.d("onPatternDetected" , "3");
        	comparePassword(mLockPatternView.getPatternString());
        }

        @Override
        public void onPatternCleared() {
        	Log.d("onPatternCleared" , "2");
        }

        @Override
        public void onPatternCellAdded() {
        	Log.d("onPatternCellAdded" , "1");
        }        
   }
    
    
    private void callAds(){
		AdsUtils.inflateSmartBannerAds(this, viewAdsBottom);
	}
}
