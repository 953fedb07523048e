/*
 * Lets the user create, change or remove the lock pattern kept through PreferencesUtils, starting
 * from the step named by the "action" extra. A single button drives a small state machine held in
 * the action field. CHANGE checks the old pattern and moves to CREATE_NEW. CREATE_NEW takes a
 * first drawing and moves to CONFIRM. CONFIRM stores the pattern and enables the lock when the two
 * drawings match. DESTROY checks the old pattern and clears it. Alongside this, static flags
 * shared with MainActivity (isHomeClick, isScreenOn, isSubActivityBack) make a return from home, a
 * screen-on event or a non-back exit open PatternUnlockActivity first.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.view.PatternView;

public class PatternChangePassActivity extends Activity {

	    
		/**
		 * Set at the end of onCreate; the screen receiver uses it as the Context for preference
		 * reads and for the unlock intent.
		 */
		public static PatternChangePassActivity instance;
		/**
		 * Values for the "action" extra; CONFIRM is also the internal step reached after a first
		 * drawing, and the value sent to PatternUnlockActivity.
		 */
		public final static String PASSCODE_ACTION_CREATE_NEW = "passcode_action_create_new";
		public final static String PASSCODE_ACTION_CHANGE = "passcode_action_change";
		public final static String PASSCODE_ACTION_DESTROY = "passcode_action_destroy";
		public final static String PASSCODE_ACTION_CONFIRM = "passcode_action_confirm";
		public static Typeface faceMedium, faceLight, faceBold, faceRegular;	
		/**
		 * The current step, overwritten by the intent extra in onCreate and advanced by
		 * tvNextOnClick on each button press.
		 */
		private String action = PASSCODE_ACTION_CREATE_NEW;
		private TextView tvPatternHint;
		private Button btnOk;
		private LinearLayout lockViewContain;
		private LinearLayout openLockView;
		private PatternView mLockPatternView;
		private PatternView.OnPatternListener mPatternListener;

		public static PatternChangePassActivity getInstance(){
			return instance;
		}

		/**
		 * True only between onResume and onPause, so the receiver opens the unlock screen directly
		 * only while this activity is in front.
		 */
		private boolean isResumed = false;
		/**
		 * On screen-on it sets isScreenOn; if the lock is enabled and the activity is resumed, it
		 * clears the flag and opens the unlock screen at once; otherwise the flag stays true for
		 * the next onResume to handle.
		 */
		BroadcastReceiver screenOFFandON = new BroadcastReceiver()
		{
			@Override public void onReceive( Context context, Intent intent ){
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {	
				} 
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					MainActivity.isScreenOn = true;
					boolean isPasscodeEnable = PreferencesUtils
							.getPassEnable(PatternChangePassActivity.instance);
					if (isPasscodeEnable && isResumed) {
						MainActivity.isScreenOn = false;
						Intent enterPass = new Intent(
								PatternChangePassActivity.instance,
								PatternUnlockActivity.class);
						enterPass.putExtra("action",
								PASSCODE_ACTION_CONFIRM);
						enterPass.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(enterPass);
					}
				}
			}
		};

		/**
		 * Lets onPause tell a back exit apart from other exits, such as home or screen off.
		 */
		boolean isBackPressed = false;
		@Override
		public void onBackPressed(){	
			isBackPressed = true;	
			MainActivity.isSubActivityBack = true;
			super.onBackPressed();
	
		}

		/**
		 * firstPin and secondPin hold the two drawings of the create flow; oldPin holds a drawing
		 * checked against oldPass, the stored pattern read in onCreate.
		 */
		private String firstPin = "";
		private String secondPin = "";
		private String oldPin = "";
		private String oldPass = "";

		@Override
		protected void onCreate(Bundle savedInstanceState){
			// requestWindowFeature has to run before setContentView, or Android throws.
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			faceMedium = Typeface.createFromAsset(getAssets(),
					"fonts/sf-ui-text-medium.ttf");
			faceLight = Typeface.createFromAsset(getAssets(),
					"fonts/sf-ui-text-light.ttf");
			faceBold = Typeface.createFromAsset(getAssets(),
					"fonts/sf-ui-text-bold.ttf");
			faceRegular = Typeface.createFromAsset(getAssets(),
					"fonts/sf-ui-text-regular.ttf");

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

			super.onCreate(savedInstanceState);			
	
			setContentView(R.layout.activity_pattern_change_pass);
			// With no stored pattern, oldPass stays empty rather than holding PREF_NULL_VALUE, so
			// CHANGE and DESTROY compare against an empty string.
			if (!PreferencesUtils.getPass(this).equals(	PreferencesUtils.PREF_NULL_VALUE) ){
				oldPass = PreferencesUtils.getPass(this);
			}
			// Any value other than the four constants leaves the hint unset, and the click handler
			// only logs it as unknown.
			action = getIntent().getExtras().getString("action");
			Log.d("onCreate action", action);
	
			lockViewContain = findViewById(R.id.lock_view_contain);
			tvPatternHint = findViewById(R.id.tv_pattern_state);
			btnOk = findViewById(R.id.pattern_ok);
			openLockView = findViewById(R.id.pattern_change_pass_layout);
			tvPatternHint.setTypeface(faceRegular);
			btnOk.setTypeface(faceRegular);

			// set the hint for the requested action
			if (action.equals(PASSCODE_ACTION_CREATE_NEW)){
				tvPatternHint.setText(R.string.new_pattern_hint);
			}
			else if (action.equals(PASSCODE_ACTION_CHANGE)){
				tvPatternHint.setText(R.string.change_pattern_hint);
			}
			else if (action.equals(PASSCODE_ACTION_DESTROY)){
				tvPatternHint.setText(R.string.hint_confirm_pattern);
			}
		
			btnOk.setOnClickListener(tvNextOnClick);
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

			// Assigned before the receiver is registered so that the receiver always finds an
			// instance to use as its Context.
			instance = this;			
			IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOFFandON, screenFilter);
			// Makes the first onResume skip its third branch; without it, opening this screen
			// could immediately push the unlock screen on top.
			MainActivity.isSubActivityBack = true;
		}
		
		@Override
		protected void onDestroy(){
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; any exception is ignored so super.onDestroy still runs.
			try {
				unregisterReceiver(screenOFFandON);	
			} catch (Exception e) {
			}
			
			super.onDestroy();
		}

		@Override
		protected void onPause(){			
			isResumed = false;
			// Leaving any way other than back clears the shared flag, so the next onResume asks
			// for the pattern again.
			if (!isBackPressed) {
				MainActivity.isSubActivityBack = false;
			}
			super.onPause();
		}
		
		@Override
		public void onResume(){
			// Three triggers are checked in order, home click, then screen on, then a non-back
			// exit. The first that matches clears its flag and, if the lock is enabled, starts
			// PatternUnlockActivity with REORDER_TO_FRONT so an existing instance is brought
			// forward. For example, after a home press isHomeClick is true, so the first branch
			// runs and the others are skipped.
			isResumed = true;
			if(MainActivity.isHomeClick){
				MainActivity.isHomeClick = false;
				MainActivity.isScreenOn = false;
				boolean isPasscodeEnable = PreferencesUtils.getPassEnable(this);
				if( isPasscodeEnable){
					Intent enterPass = new Intent(this, PatternUnlockActivity.class);
					enterPass.putExtra("action", PASSCODE_ACTION_CONFIRM);
					enterPass.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(enterPass);					
				}
				}else if(MainActivity.isScreenOn){
				MainActivity.isScreenOn = false;
				boolean isPasscodeEnable = PreferencesUtils.getPassEnable(this);
				if( isPasscodeEnable){
					Intent enterPass = new Intent(this, PatternUnlockActivity.class);
					enterPass.putExtra("action", PASSCODE_ACTION_CONFIRM);
					enterPass.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(enterPass);							
				}	
			}else{
				if(!MainActivity.isSubActivityBack){
					// Set back to true so that further resumes do not ask again until the next
					// non-back onPause clears it.
					MainActivity.isSubActivityBack = true;
					MainActivity.isScreenOn = false;
					boolean isPasscodeEnable = PreferencesUtils.getPassEnable(this);
					if( isPasscodeEnable){
						Intent enterPass = new Intent(this, PatternUnlockActivity.class);
						enterPass.putExtra("action", PASSCODE_ACTION_CONFIRM);
						enterPass.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(enterPass);					
					}				
				}
			}
			super.onResume();
		}
		
		private View.OnClickListener tvNextOnClick = new View.OnClickListener(){
			@Override
			public void onClick(View paramView){
				Log.d("checkaction", action);			
				if (action.equals(PASSCODE_ACTION_CREATE_NEW)){
					firstPin = mLockPatternView.getPatternString();
					// An empty string means nothing was drawn, so the step stays CREATE_NEW and a
					// toast asks for a pattern.
					if (firstPin.length() > 0){
						btnOk.setText(android.R.string.ok);
						tvPatternHint.setText(R.string.hint_confirm_pattern);
						mLockPatternView.clearPattern();						
						// From here the next press compares the new drawing with firstPin.
						action = PASSCODE_ACTION_CONFIRM;
					}else{					
						Log.d("validatePIN", "false");					
						mLockPatternView.clearPattern();
						Toast.makeText(PatternChangePassActivity.this, getResources().getString(R.string.set_pin_enterpassword_mess), Toast.LENGTH_SHORT).show();
					}
				}
				else if (action.equals(PASSCODE_ACTION_CONFIRM)){
					btnOk.setText(android.R.string.ok);
					secondPin = mLockPatternView.getPatternString();
					// On a mismatch, action stays CONFIRM, so the next try is compared with the
					// same firstPin.
					if (validateNewPIN(firstPin, secondPin)){

						Intent intent = new Intent();
						// The result is set before finish so that the caller receives RESULT_OK;
						// nothing is stored until both drawings match.
						setResult(Activity.RESULT_OK, intent);
						PreferencesUtils.setPass(PatternChangePassActivity.this,secondPin);
						PreferencesUtils.setPassEnable(PatternChangePassActivity.this, true);
						finish();
					}
					else{
						Log.d("validatePIN", "false");
					}
					// The grid is cleared on both outcomes, so a mismatched confirmation must be
					// redrawn from scratch.
					mLockPatternView.clearPattern();
				}
				else if (action.equals(PASSCODE_ACTION_CHANGE)){
					oldPin = mLockPatternView.getPatternString();
					// A correct old pattern moves the flow to CREATE_NEW, then CONFIRM on later
					// presses; a wrong one stays in CHANGE for another try.
					if (validateOldPIN(oldPin,oldPass)){
						action = PASSCODE_ACTION_CREATE_NEW;
						mLockPatternView.clearPattern();
						btnOk.setText(R.string.set_pin_btn_next);
						tvPatternHint.setText(R.string.new_pattern_hint);
						
					}
					else{					
						mLockPatternView.clearPattern();
					}
				}
				else if (action.equals(PASSCODE_ACTION_DESTROY)){
					oldPin = mLockPatternView.getPatternString();
					// The pattern is cleared only after the current one is drawn correctly, then
					// the screen closes.
					if (validateOldPIN(oldPin,oldPass)){
						destroyPIN();
						finish();
					}
					else{						
						mLockPatternView.clearPattern();
					}
				}
				else{
					Log.d("SetPINActivity", "unknown action");
				}
			}
		};
		
		/**
		 * Plain string equality on the two drawings; a mismatch shows the not-match hint and
		 * returns false, and the caller clears the grid.
		 */
		private boolean validateNewPIN(String firstPin, String secondPin){
			if (firstPin.equals(secondPin)){
				return true;
			}
			else{	
				vibration(this,150L);
				tvPatternHint.setText(R.string.unlock_pattern_hint_not_match);
				return false;
			}
		}
		
		/**
		 * Same check as validateNewPIN, but against the stored pattern; with nothing stored,
		 * oldPass is empty, so only an empty drawing would pass.
		 */
		private boolean validateOldPIN(String oldPin,String oldPass){
			if (oldPin.equals(oldPass)){
				return true;
			}
			else{	
				vibration(this,150L);
				tvPatternHint.setText(R.string.unlock_pattern_hint_not_match);
				return false;
			}
		}
		
		
		/**
		 * Every callback is empty; this screen reads the pattern only when the button is pressed.
		 */
		private class LockPatternListener implements PatternView.OnPatternListener {
			@Override
			public void onPatternStart() {

			}

			@Override
			public void onPatternDetected() {

			}

			@Override
			public void onPatternCleared() {
			}

			@Override
			public void onPatternCellAdded() {

		   }
		  }
		
		/**
		 * Stores PREF_NULL_VALUE, the marker onCreate treats as no pattern, so a later CHANGE
		 * compares against an empty oldPass.
		 */
		private void destroyPIN(){
			PreferencesUtils.setPassEnable(this, false);			
			PreferencesUtils.setPass(this, PreferencesUtils.PREF_NULL_VALUE);			
		}
		
		public void vibration(Context context, long milliseconds){
			Log.d("Vibration", "disable");
		}
}
