/*
 * Edits one call recording and saves the result as a new audio file. loadFromFile starts two
 * background threads. SeekTestThread prepares a MediaPlayer on the whole file, and
 * SoundFileLoadThread parses it into mSoundFile, then posts back through mHandler to
 * finishOpeningSoundFile. The selection is held in waveform pixels (mStartPos, mEndPos, mMaxPos,
 * mOffset), and updateDisplay turns these into scroll position and marker layout. The three modes
 * (trim, cut the middle, duplicate the selection) each have their own preview, duration label and
 * write path. Saving runs on SaveRingtoneThread, then records the file against the contact and in
 * MediaStore.
 */
package com.obralix.callrecorder.maker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.adapter.MainAdapter;
import com.obralix.callrecorder.autocallrecorder.BaseActivity;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PatternUnlockActivity;
import com.obralix.callrecorder.autocallrecorder.PlayFileRecoderActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.folder.UtilsFun;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.model.GroupContactInfo;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Receives touch, key and draw callbacks from the two marker views and the waveform view through
 * the two listener interfaces; the overrides near the end of the class turn them into changes of
 * mStartPos, mEndPos and the scroll offset.
 */
public class RingtoneEditActivity extends BaseActivity implements MarkerView.MarkerListener, WaveformView.WaveformListener {

	public static final String EDIT = "com.example.RingtoneMaker.action.EDIT";
	/**
	 * Request codes shared by startActivityForResult in onCreate and the branches of
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
	private static final int REQUEST_CODE_RECORD = 1;

	/**
	 * Editing modes held in kindEditor; each one picks a preview branch, a duration formula in
	 * setDurationTimerPreview and the write method SaveRingtoneThread calls.
	 */
	private static final int KIND_TRIM = 0;
	private static final int KIND_MIDDLE = 1;
	private static final int KIND_DUPLICATE = 2;

	private static final int CMD_SAVE = 1;
	private static final int CMD_RESET = 2;
	private static final int CMD_ABOUT = 3;

	private ContactInfo mContactInfo;
	/**
	 * Static fallback contact, read in onCreate only when the intent carries none, and cleared as
	 * soon as it is read so it applies to a single launch.
	 */
	public static ContactInfo mContactInfoToUpdate = null;
	/**
	 * Assigned near the end of onCreate; the screen receiver uses it as the context for its
	 * preference check and unlock intent.
	 */
	public static RingtoneEditActivity instance;
	/**
	 * Net count of zoom-ins minus zoom-outs, starting at 1, so the zoom-out button works once from
	 * the initial level. For example, one zoom-out takes it to 0 and further zoom-outs are ignored
	 * until a zoom-in raises it again.
	 */
	private int zoomOutSteps = 1;

	public static RingtoneEditActivity getInstance() {
		return instance;
	}

	private FrameLayout viewAdsBottom;
	/**
	 * Screen density from DisplayMetrics; it multiplies the dp marker insets below and is passed
	 * to recomputeHeights on every load and zoom restore.
	 */
	private float mDensity;
	private int mMarkerTopOffset;
	private int mMarkerBottomOffset;
	private int mMarkerLeftInset;
	private int mMarkerRightInset;
	private int mMarkerWidthHeight;
	/**
	 * Static typefaces that each loadGui call loads again from assets, including after a
	 * configuration change.
	 */
	public static Typeface faceMedium, faceLight, faceBold, faceRegular;
	/**
	 * Set while a marker is moved by key presses. It stops waveformDraw from chasing mOffsetGoal,
	 * and markerKeyUp and markerFocus clear it.
	 */
	private boolean mKeyDown;
	private String mFilename;
	private String mDstFilename;
	/**
	 * Stays null until SoundFileLoadThread finishes. It is assigned on that background thread and
	 * then read on the UI thread once FinishOpeningRunnable runs.
	 */
	private CheapSoundFile mSoundFile;
	private File mFile;
	private String mExtension;
	private String mTitle;
	private String mArtist;
	private String mAlbum;
	private int mYear;
	private String mGenre;
	private int kindEditor;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mHeightNavigation;
	/**
	 * Returned to the sound-file parser on each progress report. Cancelling the loading dialog
	 * sets it false, which asks the parser to stop.
	 */
	private boolean mLoadingKeepGoing;
	private long mLoadingStartTime;
	private long mLoadingLastUpdateTime;
	private ProgressDialog mProgressDialog;
	/**
	 * Reset to false before each load and set by SeekTestThread. When true, onPlayFirst and
	 * onPlayDuplicate rebuild the player on just the byte range of the passage instead of seeking
	 * in the whole file.
	 */
	private boolean mCanSeekAccurately;
	private boolean mWasGetContentIntent;
	private MediaPlayer mPlayer;
	private boolean mIsPlaying;
	/**
	 * Playback window in milliseconds of the source file. Preview loops and updateDisplay stop
	 * playback once the position reaches mPlayEndMsec.
	 */
	private int mPlayStartMsec;
	private int mPlayEndMsec;
	private Handler mHandler;
	/**
	 * True during a finger drag on the waveform or a marker. While set, updateDisplay does not
	 * animate the offset and setOffsetGoalNoUpdate ignores new goals.
	 */
	private boolean mTouchDragging;
	private float mTouchStart;
	private int mTouchInitialOffset;
	private int mTouchInitialStartPos;
	private int mTouchInitialEndPos;
	private long mWaveformTouchStartMsec;
	private ImageView mZoomOutButton, btn_back;
	private ImageView mZoomInButton;
	/**
	 * Marker positions in waveform pixels at the current zoom level. mWaveformView converts them
	 * to seconds, milliseconds or frames, so zoom changes must read them back from the view.
	 */
	private int mStartPos;
	private int mEndPos;
	private boolean mStartVisible;
	private boolean mEndVisible;
	/**
	 * Last marker values written into the time fields; -1 forces mTimerRunnable to rewrite both
	 * fields on its next tick.
	 */
	private int mLastDisplayedStartPos;
	private int mLastDisplayedEndPos;
	/**
	 * mOffset is the pixel at the left edge of the visible waveform. updateDisplay moves it toward
	 * mOffsetGoal, or by mFlingVelocity while a fling lasts.
	 */
	private int mOffset;
	private int mOffsetGoal;
	private int mFlingVelocity;
	/**
	 * Milliseconds to add to MediaPlayer.getCurrentPosition when the player was opened on a byte
	 * subset, whose position 0 is mPlayStartMsec. It is 0 when the whole file is loaded.
	 */
	private int mPlayStartOffset;
	private int mMaxPos;
	/**
	 * Measured waveform width, refreshed in waveformDraw; half of it centres a position on screen.
	 */
	private int mWidth;
	/**
	 * Kind chosen in the save dialog (Message.arg1). afterSavingRingtone maps 0 to music, 1 to
	 * alarm, 2 to notification and 3 to ringtone.
	 */
	private int mNewFileKind;
	private String mRecordingFilename;
	private Uri mRecordingUri;
	/**
	 * Cleared on configuration change so updateDisplay sizes the wave background and waveform
	 * views again once.
	 */
	private boolean mHasSetWaveHeight;

	private TextView mStartText;
	private TextView mEndText;

	private TextView mAudioName;
	private TextView mTimerPreview;
	private TextView mTimerCurrentPreview;

	private ImageButton mPlayButton;
	private ImageView mPlayPreview;

	private ImageButton mFfwdButton;
	private ImageButton mRewindButton;

	private Button mSavePreview;
	private RelativeLayout mTrim, mMiddle, mDuplicate;

	private ImageView mGuideButton;

	private SeekBar mSeekbar;
	private ImageButton mStartTimeAheadBtn;
	private ImageButton mStartTimeBackBtn;
	private ImageButton mEndTimeAheadBtn;
	private ImageButton mEndTimeBackBtn;
	private ImageView mWaveBgImage;

	private int mScaleWaveformView = 5;

	/**
	 * Tells mode-aware preview playback (seekbar, selection rules) apart from plain playback
	 * started by the play button, a tap or the space key.
	 */
	private boolean isPlayPreview = false;
	/**
	 * Snapshot of MainAdapter.lastLoadedContacts taken in onSave, which fileIsExist scans for a
	 * duplicate path.
	 */
	private ArrayList<GroupContactInfo> allContactFull;
	private PopupMenu mPopupMenu = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the contact picker simply closes the editor.
		if (requestCode == REQUEST_CODE_CHOOSE_CONTACT) {
			leaveEditor();
		} else
			if (requestCode == REQUEST_CODE_RECORD) {
				// A cancelled or empty recording result closes the editor, because nothing was
				// loaded for a "record" launch.
				if (resultCode != RESULT_OK) {
					onBackPressed();
					return;
				}
				if (intent == null) {
					onBackPressed();
					return;
				}
				// The recording's content Uri is resolved to a file path through the DATA column.
				// mRecordingFilename is kept so onDestroy can delete the temporary file and its
				// MediaStore row.
				mRecordingUri = intent.getData();
				mRecordingFilename = getFilenameFromUri(mRecordingUri);
				mFilename = mRecordingFilename;
				loadFromFile();
			}
	}

	/**
	 * Returns the file's last path component when the path exists on disk; otherwise it returns
	 * mFilename unchanged, for example a Uri string that is not a path.
	 */
	private String getNameFile() {
		String name = mFilename;
		File file = new File(mFilename);
		if (file.exists()) {
			name = file.getName();
		}
		return name;
	}

	/** Called with the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mRecordingFilename = null;
		mRecordingUri = null;
		mPlayer = null;
		mIsPlaying = false;
		mHasSetWaveHeight = false;

		final Intent intent = getIntent();

		// The intent must carry data. The string "record" is a sentinel that opens the system
		// sound recorder instead of a file.
		mFilename = intent.getData().toString();
		mSoundFile = null;
		mKeyDown = false;
		kindEditor = KIND_TRIM;

		if (mFilename.equals("record")) {
			try {
				Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				startActivityForResult(recordIntent, REQUEST_CODE_RECORD);
			} catch (final Exception e) {
				showFinalAlert(e, R.string.record_error);
			}
		}
		// The handler and objPlay are created before loadGui and before the loader threads start,
		// because those threads post their results through mHandler.
		mHandler = new Handler();

		objPlay = new ObjectPlayMedia();

		loadGui();

		context = this;
		// Starts the 200 ms loop that mirrors marker positions into the time fields; onDestroy
		// removes it.
		mHandler.postDelayed(mTimerRunnable, 200);

		if (!mFilename.equals("record")) {
			loadFromFile();
		}

		// The file has not been parsed yet, so formatTime returns an empty string and the duration
		// label starts empty.
		setDurationTimerPreview();

		// The guide opens on its own only while the stored show-guide flag is false and the stored
		// count is below 3.
		boolean showGuide = PreferenceUtil.getShowGuide(this);
		int showGuideCount = PreferenceUtil.getCountShowGuide(this);
		if (!showGuide && showGuideCount < 3) {
			new GuideDialog(this, false).show();
		}

		// The contact comes from the intent extra first, then from the static fallback. With
		// neither, the activity finishes at once, after the loader threads have already started.
		Bundle b = getIntent().getExtras();
		// get selected contact info
		mContactInfo = (ContactInfo) b.getSerializable(PlayFileRecoderActivity.CONTACT_INFO_DATA);

		if (mContactInfo == null) {
			if (mContactInfoToUpdate == null) {
				this.onBackPressed();
				return;
			} else {
				mContactInfo = mContactInfoToUpdate;
				mContactInfoToUpdate = null;
			}
		} else {
			mContactInfoToUpdate = null;
		}
		instance = this;

		// Watches screen on and off so the passcode screen can be shown when the device wakes
		// while this editor is open.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOFFandON, filter);

		// Shared static flag read by MainActivity and by onResume here; true means the user is
		// moving within the app, so no passcode is asked.
		MainActivity.isSubActivityBack = true;
		if (Utils.isShowAds()) {
			callAds();
		}
	}

	/**
	 * On screen-on it sets MainActivity.isScreenOn. If a passcode is enabled and this activity is
	 * resumed, it clears the flag and brings PatternUnlockActivity to the front at once. Otherwise
	 * the flag stays set for onResume to act on. Screen-off is ignored.
	 */
	BroadcastReceiver screenOFFandON = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			} else
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					MainActivity.isScreenOn = true;
					if (PreferencesUtils.getPassEnable(instance) && isResumed) {
						MainActivity.isScreenOn = false;
						Intent unlock = new Intent(instance, PatternUnlockActivity.class);
						unlock.putExtra("action", "passcode_action_confirm");
						unlock.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(unlock);
					}
				}
		}
	};

	/**
	 * Fills the bottom container found in loadGui with a banner, only when Utils.isShowAds allows
	 * it.
	 */
	private void callAds() {
		AdsUtils.inflateSmartBannerAds(RingtoneEditActivity.this, viewAdsBottom);
	}

	@Override
	public void onDestroy() {

		Log.i("RingtoneMaker", "EditActivity OnDestroy");

		// Both repeating loops are removed before the player is released, so no pending runnable
		// reads a released MediaPlayer.
		mHandler.removeCallbacks(mTimerRunnable);
		mSeekHandler.removeCallbacksAndMessages(null);
		// Unregistering can fail when onCreate returned early for a missing contact before
		// registerReceiver ran; that failure is ignored.
		try {
			unregisterReceiver(screenOFFandON);
		} catch (Exception e) {
		}

		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Remove the temporary recording, if one was made
		if (mRecordingFilename != null) {
			try {
				File recordedFile = new File(mRecordingFilename);

				if (!recordedFile.delete()) {
					showFinalAlert(new Exception(), R.string.delete_tmp_error);
				}

				// Remove the record from Media Content Provider.
				getContentResolver().delete(mRecordingUri, null, null);
			} catch (final Exception e) {
				showFinalAlert(e, R.string.delete_tmp_error);
			}
		}

		super.onDestroy();
	}

	/**
	 * Called on the loader thread. It updates the dialog at most once every 100 ms; for example, a
	 * fraction of 0.25 on the default maximum of 100 shows 25. Its return value tells the parser
	 * whether to keep going.
	 */
	class LoadingProgressListener implements CheapSoundFile.ProgressListener {

		@Override
		public boolean reportProgress(double fractionComplete) {
			final long now = System.currentTimeMillis();
			if ((now - mLoadingLastUpdateTime) > 100) {
				mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));
				mLoadingLastUpdateTime = now;
			}
			return mLoadingKeepGoing;
		}
	}

	class LoadingCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Only flips the flag; the parser stops at its next progress report, and
			// SoundFileLoadThread then closes the editor instead of opening the file.
			mLoadingKeepGoing = false;
		}
	}

	/**
	 * This is a separate thread used to test whether or not
	 * we can seek accurately, and then to create the media player.
	 */
	private class SeekTestThread extends Thread {
		@Override
		public void run() {
			// The seek test gets this activity's private preferences. Until it returns,
			// mCanSeekAccurately stays false and playback uses the whole-file path.
			mCanSeekAccurately = SeekTest.CanSeekAccurately(getPreferences(Context.MODE_PRIVATE));

			System.out.println("Seek test done, creating media player.");
			try {
				// The player is prepared on a local variable and assigned to mPlayer only after
				// prepare succeeds. Until then the play methods see null and return without doing
				// anything.
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(mFile.getAbsolutePath());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepare();
				mPlayer = player;
			} catch (final IOException e) {
				// Errors are posted to the UI thread because the alert dialog must be built there.
				mHandler.post(new PlayerErrorRunnable(e));
			}
		}

		class PlayerErrorRunnable implements Runnable {
			final IOException error;

			PlayerErrorRunnable(IOException error) {
				this.error = error;
			}

			@Override
			public void run() {
				handleFatalError("ReadError", getResources().getText(R.string.read_error), error);
			}
		}
	}

	/**
	 * This is a separate thread used to load the audio file in the
	 * background so we don't block the UI thread while it's loading.
	 */
	private class SoundFileLoadThread extends Thread {
		SoundFileLoadThread(CheapSoundFile.ProgressListener progressListener) {
			this.progressListener = progressListener;
		}

		final CheapSoundFile.ProgressListener progressListener;

		@Override
		public void run() {
			try {
				mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(), progressListener);
				// A null result means no parser accepted the file. The error names the last
				// dot-separated part of the lower-cased name; for example, "call.AMR" reports
				// "amr", and a name without a dot reports a missing extension.
				if (mSoundFile == null) {
					mProgressDialog.dismiss();
					final String[] components = mFile.getName().toLowerCase(Locale.getDefault()).split("\\.");
					String err;
					if (components.length < 2) {
						err = getResources().getString(R.string.no_extension_error);
					} else {
						err = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
					}
					mHandler.post(new UnsupportedExtensionRunnable(err));
				} else {
					mProgressDialog.dismiss();
					// A successful parse opens the editor only if loading was not cancelled; a
					// cancelled load closes the activity.
					if (mLoadingKeepGoing) {
						mHandler.post(new FinishOpeningRunnable());
					} else {
						onBackPressed();
					}
				}
			} catch (final Exception e) {
				// Any parse failure dismisses the dialog and shows the read error on the UI
				// thread, and the editor closes when the user taps OK.
				mProgressDialog.dismiss();
				e.printStackTrace();
				mHandler.post(new ReadErrorRunnable(e));
			}
		}

		class ReadErrorRunnable implements Runnable {
			final Exception error;

			ReadErrorRunnable(Exception error) {
				this.error = error;
			}

			@Override
			public void run() {
				handleFatalError("ReadError", getResources().getText(R.string.read_error), error);
			}
		}

		class UnsupportedExtensionRunnable implements Runnable {
			final String message;

			UnsupportedExtensionRunnable(String message) {
				this.message = message;
			}

			@Override
			public void run() {
				handleFatalError("UnsupportedExtension", message, new Exception());
			}
		}

		class FinishOpeningRunnable implements Runnable {
			@Override
			public void run() {
				finishOpeningSoundFile();
			}
		}
	}

	private void loadFromFile() {

		// Fields are reset and the dialog is shown before either thread starts, because both
		// threads read mFile and the parser reports into mProgressDialog.
		mFile = new File(mFilename);

		mExtension = getExtensionFromFile(mFile);

		SongMetadataReader metadataReader = new SongMetadataReader(this, mFilename);
		mTitle = metadataReader.mTitle;
		mArtist = metadataReader.mArtist;
		mAlbum = metadataReader.mAlbum;
		mYear = metadataReader.mYear;
		mGenre = metadataReader.mGenre;

		// The window title is the track title, followed by " - artist" only when an artist is
		// present.
		String titleLabel = mTitle;
		if (mArtist != null && mArtist.length() > 0) {
			titleLabel += " - " + mArtist;
		}
		setTitle(titleLabel);

		mLoadingStartTime = System.currentTimeMillis();
		mLoadingLastUpdateTime = System.currentTimeMillis();
		mLoadingKeepGoing = true;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.progress_dialog_loading);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new LoadingCancelListener());
		mProgressDialog.show();

		final LoadingProgressListener listener = new LoadingProgressListener();
		mCanSeekAccurately = false;

		// The two threads run at the same time with no order between them; each consumer checks
		// its own result (mPlayer for null, mSoundFile only after FinishOpeningRunnable).
		new SeekTestThread().start();
		new SoundFileLoadThread(listener).start();
	}

	private void loadGui() {

		// Runs from onCreate and again from onConfigurationChanged. It rebuilds every view and
		// listener while the position fields keep their values, so a rotation keeps the selection.
		setContentView(R.layout.activity_ringtone_edit);

		faceMedium = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-medium.ttf");
		faceLight = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-light.ttf");
		faceBold = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-bold.ttf");
		faceRegular = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-regular.ttf");

		((TextView) findViewById(R.id.tv_trim)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_middle)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_listen_result)).setTypeface(faceRegular);

		viewAdsBottom = findViewById(R.id.view_banner_ads);

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDensity = metrics.density;

		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;

		// scale view
		if (mScreenHeight <= 800) {
			mScaleWaveformView = 6;
		}

		// Marker insets and offsets are given in dp and scaled by density; for example, at density
		// 2 the 20 dp top offset becomes 40 px.
		mMarkerLeftInset = (int) (46 * mDensity);
		mMarkerRightInset = (int) (48 * mDensity);
		mMarkerTopOffset = (int) (20 * mDensity);
		mMarkerBottomOffset = (int) (20 * mDensity);

		// Markers are square; 45 dp at density 2 gives 90 px on each side, used for both markers
		// in updateDisplay.
		mMarkerWidthHeight = (int) dipToPixels(this, 45);
		mStartText = findViewById(R.id.starttext);
		mStartText.setTypeface(faceRegular);
		mStartText.addTextChangedListener(mTextWatcher);
		mEndText = findViewById(R.id.endtext);
		mEndText.setTypeface(faceRegular);
		mEndText.addTextChangedListener(mTextWatcher);

		mPlayButton = findViewById(R.id.play);
		mPlayButton.setOnClickListener(mPlayListener);

		mPlayPreview = findViewById(R.id.play_preview);
		mPlayPreview.setOnClickListener(mPlayListenerPreview);

		mHeightNavigation = getNavigationBarSize(this).y;

		mTimerPreview = findViewById(R.id.time_size_preview);
		mTimerPreview.setTypeface(faceRegular);

		mTimerCurrentPreview = findViewById(R.id.timer_current_preview);
		mTimerCurrentPreview.setTypeface(faceRegular);

		// control button
		mRewindButton = findViewById(R.id.rew);
		mRewindButton.setOnClickListener(mRewindListener);
		mFfwdButton = findViewById(R.id.ffwd);
		mFfwdButton.setOnClickListener(mFfwdListener);

		mZoomInButton = findViewById(R.id.zoom_in);
		mZoomInButton.setOnClickListener(mZoomInListener);
		mZoomInButton.bringToFront();

		mZoomOutButton = findViewById(R.id.zoom_out);
		mZoomOutButton.setOnClickListener(mZoomOutListener);
		mZoomOutButton.bringToFront();

		btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mBackListener);

		mTrim = findViewById(R.id.btn_trim);
		mTrim.setOnClickListener(mTrimListener);

		mSeekbar = findViewById(R.id.seekbar_preview);
		mSeekbar.setOnTouchListener(mSeekbarTouchListener);
		mSeekbar.setOnSeekBarChangeListener(mSeekbarListener);

		mMiddle = findViewById(R.id.btn_middle);
		mMiddle.setOnClickListener(mMiddleListener);

		mDuplicate = findViewById(R.id.btn_duplicate);
		mDuplicate.setOnClickListener(mDuplicateListener);

		mGuideButton = findViewById(R.id.btn_guide);
		mGuideButton.setOnClickListener(mGuideListener);

		mSavePreview = findViewById(R.id.btn_save_preview);
		mSavePreview.setOnClickListener(mSaveListener);

		mStartTimeBackBtn = findViewById(R.id.start_time_back);
		mStartTimeBackBtn.setOnClickListener(onClickStartTimeBack);

		mStartTimeAheadBtn = findViewById(R.id.start_time_ahead);
		mStartTimeAheadBtn.setOnClickListener(onClickStartTimeAhead);

		mEndTimeBackBtn = findViewById(R.id.end_time_back);
		mEndTimeBackBtn.setOnClickListener(onClickEndTimeBack);
		mEndTimeAheadBtn = findViewById(R.id.end_time_ahead);
		mEndTimeAheadBtn.setOnClickListener(onClickEndTimeAhead);

		mWaveBgImage = findViewById(R.id.wave_background);

		enableDisableButtons();

		mWaveformView = findViewById(R.id.waveform);
		mWaveformView.setListener(this);

		mInfo = findViewById(R.id.info);
		mInfo.setTypeface(faceRegular);
		mInfo.setText(mCaption);

		mMaxPos = 0;
		// -1 never equals a real position, so the timer rewrites both time fields after a rebuild.
		mLastDisplayedStartPos = -1;
		mLastDisplayedEndPos = -1;

		// Only true after a configuration change; on first creation the file is still loading and
		// finishOpeningSoundFile attaches it later.
		if (mSoundFile != null) {
			mWaveformView.setSoundFile(mSoundFile);
			mWaveformView.recomputeHeights(mDensity);
			mMaxPos = mWaveformView.maxPos();
		}

		mStartMarker = findViewById(R.id.startmarker);
		mStartMarker.setListener(this);
		mStartMarker.setAlpha(255f);
		mStartMarker.setFocusable(true);
		mStartMarker.setFocusableInTouchMode(true);
		mStartVisible = true;

		mEndMarker = findViewById(R.id.endmarker);
		mEndMarker.setListener(this);
		mEndMarker.setAlpha(255f);
		mEndMarker.setFocusable(true);
		mEndMarker.setFocusableInTouchMode(true);
		mEndVisible = true;

		mAudioName = findViewById(R.id.audio_name);
		mAudioName.setTypeface(faceRegular);
		mAudioName.setText(getNameFile());

		// Places the markers for the current positions right after they are inflated.
		updateDisplay();
	}

	private Runnable mTimerRunnable = new Runnable() {
		@Override
		public void run() {
			// Updating Text is slow on Android. Make sure
			// we only do the update if the text has actually changed.
			//
			if (mStartPos != mLastDisplayedStartPos && !mStartText.hasFocus()) {
				mStartText.setText(formatTime(mStartPos));
				mLastDisplayedStartPos = mStartPos;
			}

			if (mEndPos != mLastDisplayedEndPos && !mEndText.hasFocus()) {
				mEndText.setText(formatTime(mEndPos));
				mLastDisplayedEndPos = mEndPos;
			}
			// Reposts itself, so the loop runs until onDestroy removes it.
			mHandler.postDelayed(mTimerRunnable, 200);
		}
	};

	/**
	 * Builds a free output path from the save folder in preferences. The folder string is joined
	 * to the title with no separator, so it must already end with one. Tries "title.ext", then
	 * "title_1.ext" up to "title_99.ext"; for example "Call" with ".mp3" gives Call.mp3, and
	 * Call_1.mp3 when that name is taken. Returns null for an all-space title or when all 100
	 * names exist.
	 */
	private String makeRingtoneFilename(CharSequence title, String extension) {
		String externalRootDir = PreferencesUtils.getSavePath(this);
		File fileRoot = new File(externalRootDir);
		fileRoot.mkdirs();
		String cleanTitle = UtilsFun.cutSpaceCharFirst(title.toString());

		if (UtilsFun.isOnlySpaces(cleanTitle)) {
			return null;
		}

		String strFileName = "";
		for (int i = 0; i < 100; i++) {
			if (i > 0) {
				strFileName = externalRootDir + cleanTitle + "_" + i + extension;
			} else {
				strFileName = externalRootDir + cleanTitle + extension;
			}

			// Opening for read fails once the name is free.
			try {
				// Opening the candidate for reading succeeds only when a file already has that
				// name; the exception marks the name as free.
				new RandomAccessFile(new File(strFileName), "r").close();
			} catch (final Exception e) {
				// Still doesn't exist.
				return strFileName;
			}
		}
		return null;
	}

	/**
	 * Converts dp to pixels with the context's display metrics; for example, 45 dp at density 3
	 * gives 135 px.
	 */
	public static float dipToPixels(Context activity, float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, activity.getResources().getDisplayMetrics());
	}

	/**
	 * Gives seconds with two decimals for a pixel position or span, or an empty string until the
	 * waveform has data.
	 */
	private String formatTime(int pixels) {
		if (mWaveformView != null && mWaveformView.isInitialized()) {
			return formatDecimal(mWaveformView.pixelsToSeconds(pixels));
		} else {
			return "";
		}
	}

	private OnClickListener onClickStartTimeBack = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Steps the value shown in the field by 0.01 s rather than the stored pixel, so
				// repeated taps follow the visible number. Negative results are clamped to 0, and
				// unparsable text is ignored by the empty catch.
				double startTime = Double.parseDouble(mStartText.getText().toString()) - 0.01;
				if (startTime < 0)
					startTime = 0;
				mStartPos = mWaveformView.secondsToPixels(startTime);
				// String.format uses the default locale, which may write a comma decimal
				// separator; the replace restores the dot that Double.parseDouble needs on the
				// next tap.
				mStartText.setText(String.format("%.2f", startTime).replace(",", "."));
				setDurationTimerPreview();
				updateDisplay();

			} catch (Exception e) {
			}
		}
	};

	private OnClickListener onClickEndTimeBack = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				double endTime = Double.parseDouble(mEndText.getText().toString()) - 0.01;
				if (endTime < 0)
					endTime = 0;
				mEndPos = mWaveformView.secondsToPixels(endTime);
				mEndText.setText(String.format("%.2f", endTime).replace(",", "."));
				setDurationTimerPreview();
				updateDisplay();

			} catch (Exception e) {
			}
		}
	};

	private OnClickListener onClickStartTimeAhead = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				double startTime = Double.parseDouble(mStartText.getText().toString()) + 0.01;
				if (startTime < 0)
					startTime = 0;
				mStartPos = mWaveformView.secondsToPixels(startTime);
				mStartText.setText(String.format("%.2f", startTime).replace(",", "."));
				setDurationTimerPreview();
				updateDisplay();

			} catch (Exception e) {
			}
		}
	};

	private OnClickListener onClickEndTimeAhead = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				double endTime = Double.parseDouble(mEndText.getText().toString()) + 0.01;
				endTime = (endTime < 0) ? 0 : endTime;
				// The end moves forward only while the new position is still within the file; a
				// step past mMaxPos is dropped.
				if (mMaxPos >= mWaveformView.secondsToPixels(endTime)) {
					mEndPos = mWaveformView.secondsToPixels(endTime);
					mEndText.setText(String.format("%.2f", endTime).replace(",", "."));
					setDurationTimerPreview();
					updateDisplay();
				}

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs on the UI thread once parsing succeeds. It attaches the data, resets scrolling and
	 * fling state, and selects 0 to 15 seconds, clipped to the file length.
	 */
	private void finishOpeningSoundFile() {
		mWaveformView.setSoundFile(mSoundFile);
		mWaveformView.recomputeHeights(mDensity);

		mMaxPos = mWaveformView.maxPos();
		mLastDisplayedStartPos = -1;
		mLastDisplayedEndPos = -1;

		mTouchDragging = false;

		mOffset = 0;
		mOffsetGoal = 0;
		mFlingVelocity = 0;

		resetPositions();
		if (mEndPos > mMaxPos) {
			mEndPos = mMaxPos;
		}

		// The caption joins file type, sample rate, average bitrate and total length; it is kept
		// in mCaption so loadGui can restore it after a rotation.
		mCaption = mSoundFile.getFiletype() + ", " + mSoundFile.getSampleRate() + " Hz, " + mSoundFile.getAvgBitrateKbps() + " kbps"
				+ ", " + formatTime(mMaxPos) + " " + getResources().getString(R.string.time_seconds);

		mInfo.setText(mCaption);

		updateDisplay();
	}

	/**
	 * Rounds seconds to hundredths without using the locale. For example, 1.05 gives "1.05". For
	 * 2.996, xFrac becomes 100, so it carries into the whole part and gives "3.00". After a carry
	 * xFrac is always 0, so multiplying it by 10 keeps it 0.
	 */
	private static String formatDecimal(double x) {
		int xWhole = (int) x;
		int xFrac = (int) (100 * (x - xWhole) + 0.5);

		if (xFrac >= 100) {
			xWhole++; // Round up
			xFrac -= 100;
			if (xFrac < 10) {
				xFrac *= 10; // we need a fraction that is 2 digits long
			}
		}

		if (xFrac < 10) return xWhole + ".0" + xFrac;
		else return xWhole + "." + xFrac;
	}

	/**
	 * Stops any playback and returns the preview state to zero: seekbar, current-time label,
	 * objPlay flags and the waveform's playback cursor, which is set to -1. Completion listeners
	 * and both seek loops call it.
	 */
	private synchronized void handlePause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mSeekbar.setProgress(0);
		mTimerCurrentPreview.setText("0.00");
		objPlay.setDurationSeekBarFirst(0);
		objPlay.setDurationFirst(false);
		objPlay.setEnableSeekBar(false);
		mWaveformView.setPlayback(-1);
		mIsPlaying = false;
		isPlayPreview = false;
		enableDisableButtons();
	}

	/**
	 * Only the button that started playback shows the pause icon; when stopped, both buttons show
	 * play.
	 */
	private void enableDisableButtons() {
		if (mIsPlaying) {
			if (isPlayPreview) {
				mPlayPreview.setImageResource(R.drawable.ic_pause_preview);
			} else {
				mPlayButton.setImageResource(R.drawable.ic_pause_normal);
			}

		} else {
			mPlayPreview.setImageResource(R.drawable.ic_play_preview);
			mPlayButton.setImageResource(R.drawable.ic_play_normal);
		}
	}

	/**
	 * The default selection is the first 15 seconds; finishOpeningSoundFile clips the end to the
	 * file length.
	 */
	private void resetPositions() {
		mStartPos = mWaveformView.secondsToPixels(0.0);
		mEndPos = mWaveformView.secondsToPixels(15.0);
	}

	private void enableZoomButtons() {
		mZoomInButton.setEnabled(mWaveformView.canZoomIn());
		mZoomOutButton.setEnabled(mWaveformView.canZoomOut());
	}

	private synchronized void updateDisplay() {
		if (mPlayer != null && mIsPlaying) {

			// The player position plus mPlayStartOffset gives the time in the whole file even when
			// the player holds only a byte subset.
			final int now = mPlayer.getCurrentPosition() + mPlayStartOffset;

			final int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames);
			setOffsetGoalNoUpdate(frames - mWidth / 2);

			// Playback stops on reaching the window end, except during the first pass of a
			// duplicate preview, whose completion listener starts the second pass.
			if (now >= mPlayEndMsec && !objPlay.isPlayFirst()) {

				handlePause();
			}
		}

		if (!mTouchDragging) {
			int offsetDelta;

			// A fling moves by one thirtieth of the velocity each frame and loses 80 per frame;
			// for example, 1000 moves 33 px and drops to 920. The offset is kept so that the
			// centre stays within 0 to mMaxPos.
			if (mFlingVelocity != 0) {
				offsetDelta = mFlingVelocity / 30;
				if (mFlingVelocity > 80) {
					mFlingVelocity -= 80;
				} else if (mFlingVelocity < -80) {
					mFlingVelocity += 80;
				} else {
					mFlingVelocity = 0;
				}

				mOffset += offsetDelta;

				if (mOffset + mWidth / 2 > mMaxPos) {
					mOffset = mMaxPos - mWidth / 2;
					mFlingVelocity = 0;
				}
				if (mOffset < 0) {
					mOffset = 0;
					mFlingVelocity = 0;
				}
				mOffsetGoal = mOffset;
			} else {
				// Without a fling the offset closes a tenth of the remaining gap per frame, at
				// least 1 px. For example, a gap of 200 moves 20, then 18, and the last 10 px move
				// one at a time.
				offsetDelta = mOffsetGoal - mOffset;

				if (offsetDelta > 10) offsetDelta = offsetDelta / 10;
				else if (offsetDelta > 0) offsetDelta = 1;
				else if (offsetDelta < -10) offsetDelta = offsetDelta / 10;
				else if (offsetDelta < 0) offsetDelta = -1;
				else offsetDelta = 0;

				mOffset += offsetDelta;
			}
		}

		mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
		mWaveformView.invalidate();

		// Each marker is centred on its position relative to the scroll. A marker entirely left of
		// the view is hidden and pinned at x 0, and it is shown again through a posted runnable
		// once it scrolls back.
		int startX = mStartPos - mOffset - mStartMarker.getWidth() / 2;
		if (startX + mStartMarker.getWidth() < 0) {
			if (mStartVisible) {
				mStartMarker.setAlpha(0f);

				mStartVisible = false;
			}
			startX = 0;
		} else if (!mStartVisible) {
			mHandler.postDelayed(new StartMarkerShowRunnable(), 0);
		}

		int endX = mEndPos - mOffset - mEndMarker.getWidth() / 2;
		if (endX + mEndMarker.getWidth() < 0) {
			if (mEndVisible) {
				mEndMarker.setAlpha(0f);
				mEndVisible = false;
			}
			endX = 0;
		} else if (!mEndVisible) {
			mHandler.postDelayed(new EndMarkerShowRunnable(), 0);
		}

		// The wave background and waveform layout are set once after each build; the markers are
		// placed on every call.
		if (!mHasSetWaveHeight) {
			mWaveBgImage.setLayoutParams(new AbsoluteLayout.LayoutParams(mScreenWidth, LayoutParams.WRAP_CONTENT, 0, 0));
			mWaveformView.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
			mHasSetWaveHeight = true;
		}

		// The start marker sits at the top offset and the end marker at the bottom of the
		// waveform, minus its own height and the bottom offset.
		mStartMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(mMarkerWidthHeight, mMarkerWidthHeight, startX,
				mMarkerTopOffset));

		mEndMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(mMarkerWidthHeight, mMarkerWidthHeight, endX,
				mWaveformView.getMeasuredHeight() - mEndMarker.getHeight() - mMarkerBottomOffset));
	}

	private class StartMarkerShowRunnable implements Runnable {
		@Override
		public void run() {
			mStartVisible = true;
			mStartMarker.setAlpha(255f);
		}
	}

	private class EndMarkerShowRunnable implements Runnable {
		@Override
		public void run() {
			mEndVisible = true;
			mEndMarker.setAlpha(255f);
		}
	}

	/**
	 * Loop body for plain and duplicate previews; each run reposts itself every 100 ms until
	 * onDestroy clears mSeekHandler.
	 */
	private Runnable mSeekRunnable = new Runnable() {

		@Override
		public void run() {
			seekUpdation();

		}
	};

	/**
	 * Loop body for trim and middle previews; the delay is chosen inside seekUpdationV2, and the
	 * loop stops when a preview reaches its end.
	 */
	private Runnable mSeekRunnableV2 = new Runnable() {

		@Override
		public void run() {
			seekUpdationV2();
		}
	};

	/**
	 * Moves the seekbar while the preview seekbar is enabled. During a second pass the length of
	 * the first pass is added, so the bar keeps counting across both; for example, 12340 ms shows
	 * "12.34".
	 */
	private void seekUpdation() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				if (objPlay.isEnableSeekBar()) {
					if (objPlay.isSetDurationFirst()) {
						int position = mPlayer.getCurrentPosition() + objPlay.getDurationSeekBarFirst();
						mSeekbar.setProgress(position);
						String timer = String.format("%.2f", Double.valueOf(position / 1000.0));
						try {
							// Swaps a locale comma for a dot so the label always uses a dot.
							timer = timer.replace(",", ".");
						} catch (NullPointerException ex) {
							// Do nothing
						}
						mTimerCurrentPreview.setText(timer);
					} else {
						int position = mPlayer.getCurrentPosition();
						mSeekbar.setProgress(position);
						String timer = String.format("%.2f", Double.valueOf(position / 1000.0));
						try {
							timer = timer.replace(",", ".");
						} catch (NullPointerException ex) {
							// Do nothing
						}
						mTimerCurrentPreview.setText(timer);
					}

				}
			}
		}

		mSeekHandler.postDelayed(mSeekRunnable, 100);
	}

	private void seekUpdationV2() {
		int timeDelay = 100;
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				if (objPlay.isEnableSeekBar()) {
					switch (kindEditor) {
					case KIND_TRIM:
						// Trim preview: remaining time is the window end minus the player
						// position. Once it reaches zero the bar jumps to the full preview length,
						// playback pauses and the loop is not reposted.
						int currentPosition = mPlayer.getCurrentPosition();
						int timePlay = mPlayEndMsec - currentPosition;

						if (timePlay <= 0) {
							int newPosition = mDuration;
							mSeekbar.setProgress(newPosition);

							String timer = String.format("%.2f", Double.valueOf(newPosition / 1000.0));
							try {
								timer = timer.replace(",", ".");
							} catch (NullPointerException ex) {
								// Do nothing
							}
							mTimerCurrentPreview.setText(timer);
							handlePause();
							return;
						} else {
							if (timePlay / 100 > 1 && timePlay / 100 < 2) {
								timeDelay = timePlay;
							}
						}
						// The seekbar counts from the selection start; for example, a player at
						// 14000 ms with the selection starting at 10000 ms shows 4000, which reads
						// "4.00".
						int newPos = currentPosition - mPlayStartMsec;
						mSeekbar.setProgress(newPos);

						String timer = String.format("%.2f", Double.valueOf(newPos / 1000.0));
						try {
							timer = timer.replace(",", ".");
						} catch (NullPointerException ex) {
							// Do nothing
						}
						mTimerCurrentPreview.setText(timer);

						break;
					case KIND_MIDDLE:
						// Cut-the-middle preview plays 0 to the start marker, then the end marker
						// to the end of the file. For example, in a 60 s file with markers at 10 s
						// and 20 s the bar runs 0 to 10000, then shows current minus 20000 plus
						// 10000, up to 50000.
						if (isPlayingFirstDone) {
							int currentPos = mPlayer.getCurrentPosition();
							int currentTimePlay = mPlayEndMsec - currentPos;

							if (currentTimePlay <= 0) {
								int newPosition = mDuration;
								mSeekbar.setProgress(newPosition);

								String timer1 = String.format("%.2f", Double.valueOf(newPosition / 1000.0));
								try {
									timer1 = timer1.replace(",", ".");
								} catch (NullPointerException ex) {
									// Do nothing
								}
								mTimerCurrentPreview.setText(timer1);
								handlePause();
								return;
							} else {
								if (currentTimePlay / 100 > 1 && currentTimePlay / 100 < 2) {
									timeDelay = currentTimePlay;
								}
							}
							int position = currentPos - mPlayStartMsec + mDurationFirst;
							mSeekbar.setProgress(position);
							String timer1 = String.format("%.2f", Double.valueOf(position / 1000.0));
							try {
								timer1 = timer1.replace(",", ".");
							} catch (NullPointerException ex) {
								// Do nothing
							}
							mTimerCurrentPreview.setText(timer1);
						} else {
							int current = mPlayer.getCurrentPosition();

							int currentTimePlay = mPlayEndMsec - current;

							if (currentTimePlay <= 0) {
								// The first part is done, so the window moves to the end marker
								// through the file end, and the bar continues from the length of
								// the first part.
								isPlayingFirstDone = true;
								mPlayStartMsec = mWaveformView.pixelsToMillisecs(mEndPos);
								mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
								if (mPlayEndMsec - mPlayStartMsec > 0) {
									mPlayer.seekTo(mPlayStartMsec);
									int position = mDurationFirst;
									mSeekbar.setProgress(position);

									String timer1 = String.format("%.2f", Double.valueOf(position / 1000.0));
									try {
										timer1 = timer1.replace(",", ".");
									} catch (NullPointerException ex) {
										// Do nothing
									}
									mTimerCurrentPreview.setText(timer1);
								} else {
									mPlayer.seekTo(mPlayEndMsec);
									int position = mDuration;
									mSeekbar.setProgress(position);

									String timer1 = String.format("%.2f", Double.valueOf(position / 1000.0));
									try {
										timer1 = timer1.replace(",", ".");
									} catch (NullPointerException ex) {
										// Do nothing
									}
									mTimerCurrentPreview.setText(timer1);
									handlePause();
									return;
								}

							} else {
								if (currentTimePlay / 100 > 1 && currentTimePlay / 100 < 2) {
									timeDelay = currentTimePlay;
								}
								mSeekbar.setProgress(current);
								String timer1 = String.format("%.2f", Double.valueOf(current / 1000.0));
								try {
									timer1 = timer1.replace(",", ".");
								} catch (NullPointerException ex) {
									// Do nothing
								}
								mTimerCurrentPreview.setText(timer1);
							}

						}
						break;

					default:
						break;
					}
				}
			}
		}
		// The trim and middle branches that finish the preview return before reaching this, which
		// ends the loop.
		mSeekHandler.postDelayed(mSeekRunnableV2, timeDelay);
	}

	private OnClickListener mSaveListener = new OnClickListener() {
		public void onClick(View sender) {
			onSave();
		}
	};

	private OnClickListener mGuideListener = new OnClickListener() {
		public void onClick(View sender) {
			new GuideDialog(RingtoneEditActivity.this, true).show();
		}
	};

	/**
	 * Returning true consumes the touch, so the seekbar can be dragged only while objPlay has
	 * seeking enabled.
	 */
	private OnTouchListener mSeekbarTouchListener = new OnTouchListener() {

		public boolean onTouch(View arg0, MotionEvent arg1) {
			// Swallow touches while seeking is disabled
			return !objPlay.isEnableSeekBar();
		}
	};

	private Handler mSeekHandler = new Handler();
	/**
	 * Total preview length in ms, used as the seekbar maximum and as the final bar value when a
	 * preview ends.
	 */
	private int mDuration = 0;

	private OnSeekBarChangeListener mSeekbarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onProgressChanged(SeekBar arg0, int seekPostion, boolean fromUser) {

			// Only user drags seek. Trim seeks to the selection start plus progress. Middle maps
			// progress either into the first part or, past mDurationFirst, into the second; for
			// example, 15000 with a 10000 ms first part and the end marker at 20000 ms seeks to
			// 25000.
			if (fromUser) {
				int index = objPlay.calculatePlayMedia(seekPostion);
				switch (kindEditor) {
				case KIND_TRIM:
					mPlayer.seekTo(mPlayStartMsec + seekPostion);
					break;
				case KIND_MIDDLE:

					if (seekPostion < mDurationFirst) {
						mPlayStartMsec = 0;
						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
						isPlayingFirstDone = false;
						mPlayer.seekTo(seekPostion);
						return;
					} else {
						mPlayStartMsec = mWaveformView.pixelsToMillisecs(mEndPos);

						mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
						isPlayingFirstDone = true;
						mPlayer.seekTo(seekPostion - mDurationFirst + mPlayStartMsec);
						return;
					}

				// For duplicate, the index from objPlay.calculatePlayMedia picks the pass. Index 0
				// restarts the first pass (0 to the end marker), 2 starts the second pass (start
				// marker to the end), and 1 seeks within the pass that is playing.
				case KIND_DUPLICATE:
					if (index == 0) {
						objPlay.setDurationFirst(false);
						mIsPlaying = false;
						objPlay.setPlayFirst(true);
						onPlayDuplicate(objPlay.isPlayFirst(), 0, 0, mEndPos);
						if (objPlay.isSetDurationFirst()) {
							mPlayer.seekTo(seekPostion - objPlay.getDurationSeekBarFirst());
						} else {
							mPlayer.seekTo(seekPostion);
						}
					} else if (index == 1) {
						if (objPlay.isSetDurationFirst()) {
							mPlayer.seekTo(seekPostion - objPlay.getDurationSeekBarFirst());
						} else {
							mPlayer.seekTo(seekPostion);
						}
					} else if (index == 2) {
						objPlay.setDurationFirst(true);
						mIsPlaying = false;
						objPlay.setPlayFirst(false);
						onPlayDuplicate(objPlay.isPlayFirst(), 0, mStartPos, mMaxPos);
						if (objPlay.isSetDurationFirst()) {
							mPlayer.seekTo(seekPostion - objPlay.getDurationSeekBarFirst());
						} else {
							mPlayer.seekTo(seekPostion);
						}
					}
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Centring helpers; the goal puts the marker mid-view. For example, a marker at 500 in a 400
	 * px wide view gives a goal of 300. The NoUpdate variants leave redrawing to the caller.
	 */
	private void setOffsetGoalStart() {
		setOffsetGoal(mStartPos - mWidth / 2);
	}

	private void setOffsetGoalStartNoUpdate() {
		setOffsetGoalNoUpdate(mStartPos - mWidth / 2);
	}

	private void setOffsetGoalEnd() {
		setOffsetGoal(mEndPos - mWidth / 2);
	}

	private void setOffsetGoalEndNoUpdate() {
		setOffsetGoalNoUpdate(mEndPos - mWidth / 2);
	}

	private void setOffsetGoal(int offset) {
		setOffsetGoalNoUpdate(offset);
		updateDisplay();
	}

	/**
	 * Ignored during a drag. The goal is clamped so that the view centre stays within the file.
	 * For example, with mMaxPos 600 and width 400, a goal of 500 becomes 400; if mMaxPos is under
	 * half the width, the goal ends at 0.
	 */
	private void setOffsetGoalNoUpdate(int offset) {
		if (mTouchDragging) {
			return;
		}

		mOffsetGoal = offset;
		if (mOffsetGoal + mWidth / 2 > mMaxPos) mOffsetGoal = mMaxPos - mWidth / 2;
		if (mOffsetGoal < 0) mOffsetGoal = 0;
	}

	private OnClickListener mTrimListener = new OnClickListener() {
		public void onClick(View sender) {

			// Switching mode highlights its button, refreshes the duration label and stops any
			// playback, so no preview runs with the old mode's window.
			kindEditor = KIND_TRIM;
			setViewKind();
			setDurationTimerPreview();
			handlePause();
			mWaveformView.setColorMask(kindEditor);
		}
	};

	private OnClickListener mMiddleListener = new OnClickListener() {
		public void onClick(View sender) {

			kindEditor = KIND_MIDDLE;
			setViewKind();
			setDurationTimerPreview();
			handlePause();
			mWaveformView.setColorMask(kindEditor);

		}
	};

	private OnClickListener mDuplicateListener = new OnClickListener() {
		public void onClick(View sender) {
			kindEditor = KIND_DUPLICATE;
			setViewKind();
			setDurationTimerPreview();
			handlePause();
		}
	};

	/**
	 * Clears all three highlights first, so exactly one mode button is outlined; an unknown mode
	 * falls back to trim.
	 */
	private void setViewKind() {
		mTrim.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		mMiddle.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		mDuplicate.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		switch (kindEditor) {
		case KIND_TRIM:
			mTrim.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_trim_selected));
			break;
		case KIND_MIDDLE:
			mMiddle.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_trim_selected));
			break;
		case KIND_DUPLICATE:
			mDuplicate.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_trim_selected));
			break;
		default:
			mTrim.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_trim_selected));
			break;
		}
	}

	private OnClickListener mPlayListener = new OnClickListener() {
		public void onClick(View sender) {
			// A running preview is stopped first, so onPlay sees nothing playing and starts; a
			// running plain playback is instead toggled off by onPlay itself.
			if (mIsPlaying && isPlayPreview) {
				handlePause();
			}
			setDurationTimerPreview();

			isPlayPreview = false;
			onPlay(0);
		}
	};

	private OnClickListener mPlayListenerPreview = new OnClickListener() {
		public void onClick(View sender) {
			setDurationTimerPreview();

			// A running plain playback is stopped first; onPlayPreview then starts the preview, or
			// pauses it if one is already running.
			if (mIsPlaying && !isPlayPreview) {
				handlePause();
			}
			setDurationTimerPreview();
			isPlayPreview = true;
			onPlayPreview();
		}
	};

	private OnClickListener mBackListener = new OnClickListener() {
		public void onClick(View sender) {
			onBackPressed();
		}
	};

	private OnClickListener mZoomInListener = new OnClickListener() {
		public void onClick(View sender) {
			// Every position field is in pixels of the current zoom level, so all of them are read
			// back from the view after zooming.
			mWaveformView.zoomIn();
			mStartPos = mWaveformView.getStart();
			mEndPos = mWaveformView.getEnd();
			mMaxPos = mWaveformView.maxPos();
			mOffset = mWaveformView.getOffset();
			mOffsetGoal = mOffset;
			enableZoomButtons();
			updateDisplay();
			zoomOutSteps++;
		}
	};

	private OnClickListener mZoomOutListener = new OnClickListener() {
		public void onClick(View sender) {
			if (zoomOutSteps >= 1) {

				mWaveformView.zoomOut();
				mStartPos = mWaveformView.getStart();
				mEndPos = mWaveformView.getEnd();
				mMaxPos = mWaveformView.maxPos();
				mOffset = mWaveformView.getOffset();
				mOffsetGoal = mOffset;
				enableZoomButtons();
				updateDisplay();
				zoomOutSteps--;
			}
		}
	};

	private OnClickListener mRewindListener = new OnClickListener() {
		public void onClick(View sender) {

			// Skip buttons do nothing during a preview. During plain playback they jump 5 s, never
			// before mPlayStartMsec or past mPlayEndMsec; when stopped they focus and centre the
			// start or end marker instead.
			if (isPlayPreview) {
				return;
			}
			if (mIsPlaying) {
				int newPos = mPlayer.getCurrentPosition() - 5000;
				if (newPos < mPlayStartMsec)
					newPos = mPlayStartMsec;
				mPlayer.seekTo(newPos);
			} else {
				mStartMarker.requestFocus();
				markerFocus(mStartMarker);
			}
		}
	};

	private OnClickListener mFfwdListener = new OnClickListener() {
		public void onClick(View sender) {

			if (isPlayPreview) {
				return;
			}

			if (mIsPlaying) {
				int newPos = mPlayer.getCurrentPosition() + 5000;
				if (newPos > mPlayEndMsec)
					newPos = mPlayEndMsec;
				mPlayer.seekTo(newPos);
			} else {
				mEndMarker.requestFocus();
				markerFocus(mEndMarker);
			}
		}
	};

	private OnClickListener mMarkStartListener = new OnClickListener() {
		public void onClick(View sender) {
			if (mIsPlaying) {
				// Sets a marker to the current playback time, with mPlayStartOffset added so a
				// subset player maps back to whole-file time.
				mStartPos = mWaveformView.millisecsToPixels(mPlayer.getCurrentPosition() + mPlayStartOffset);
				updateDisplay();
			}
		}
	};

	private OnClickListener mMarkEndListener = new OnClickListener() {
		public void onClick(View sender) {
			if (mIsPlaying) {
				mEndPos = mWaveformView.millisecsToPixels(mPlayer.getCurrentPosition() + mPlayStartOffset);
				updateDisplay();
				handlePause();
			}
		}
	};

	/**
	 * Read by the screen-on receiver to decide whether to show the passcode screen now or leave it
	 * to onResume.
	 */
	private boolean isResumed = false;

	@Override
	public void onPause() {
		isResumed = false;
		// Leaving other than through back clears isSubActivityBack, so the next onResume asks for
		// the passcode.
		if (!isBackPressed) {
			MainActivity.isSubActivityBack = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		isResumed = true;
		// Three cases lead back to the passcode screen: a home-button exit, a screen-on while not
		// resumed, or a return after leaving without back. Each clears its own flag and starts
		// PatternUnlockActivity only when a passcode is enabled.
		if (MainActivity.isHomeClick) {
			MainActivity.isHomeClick = false;
			MainActivity.isScreenOn = false;

			if (PreferencesUtils.getPassEnable(this)) {
				Intent unlock = new Intent(this, PatternUnlockActivity.class);
				unlock.putExtra("action", "passcode_action_confirm");
				unlock.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(unlock);
			}
		} else if (MainActivity.isScreenOn) {
			MainActivity.isScreenOn = false;

			if (PreferencesUtils.getPassEnable(this)) {
				Intent unlock = new Intent(this, PatternUnlockActivity.class);
				unlock.putExtra("action", "passcode_action_confirm");
				unlock.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(unlock);
			}
		} else if (!MainActivity.isSubActivityBack) {
			MainActivity.isSubActivityBack = true;
			MainActivity.isScreenOn = false;

			if (PreferencesUtils.getPassEnable(this)) {
				Intent unlock = new Intent(this, PatternUnlockActivity.class);
				unlock.putExtra("action", "passcode_action_confirm");
				unlock.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(unlock);
			}
		}
		super.onResume();
	}

	private void afterSavingRingtone(CharSequence title, String outPath, File outFile, int duration) {
		// An output of 512 bytes or less counts as a failed save; it is deleted and the user is
		// told it is too small.
		if (outFile.length() <= 512) {
			outFile.delete();
			new AlertDialog.Builder(RingtoneEditActivity.this).setTitle(R.string.alert_title_failure).setMessage(R.string.too_small_error)
					.setPositiveButton(R.string.alert_ok_button, null).setCancelable(false).show();
			return;
		}

		// The selected contact is pointed at the new file and added to the app database as a new
		// call entry before the media scan broadcast.
		mContactInfo.setRecordPath(outFile.getPath());
		mContactInfo.setFileName(outFile.getName());
		mContactInfo.setImportant(0);

		SQLController sqlController = SQLController.getInstance(context);
		sqlController.addCall(mContactInfo);
		UtilsFun.sendBroadcastFile(context, outFile.getPath());

		final long fileSize = outFile.length();

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outPath);
		values.put(MediaStore.MediaColumns.TITLE, title.toString());
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(Audio.Media.ARTIST, "Recorders");
		values.put(Audio.Media.DURATION, duration);
		// Exactly one MediaStore kind flag is true, chosen from the save dialog's kind; the
		// duration comes from saveRingtone in whole seconds.
		values.put(Audio.Media.IS_RINGTONE, mNewFileKind == 3);
		values.put(Audio.Media.IS_NOTIFICATION, mNewFileKind == 2);
		values.put(Audio.Media.IS_ALARM, mNewFileKind == 1);
		values.put(Audio.Media.IS_MUSIC, mNewFileKind == 0);

		// insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
		final Uri newUri = getContentResolver().insert(uri, values);
		// The result carries the new MediaStore Uri, so the caller can locate the inserted entry.
		setResult(RESULT_OK, new Intent().setData(newUri));

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Counts successful saves in this activity's private preferences under PREF_SUCCESS_COUNT.
		int successcount = prefs.getInt(PREF_SUCCESS_COUNT, 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_SUCCESS_COUNT, successcount + 1);
		editor.commit();

	}

	/**
	 * Scans every group's contacts for an identical record path and returns true at the first
	 * match; a null or empty snapshot gives false.
	 */
	public boolean fileIsExist(String recordPath) {
		boolean fileIsExist = false;

		if (allContactFull != null && allContactFull.size() > 0) {
			for (int i = 0; i < allContactFull.size(); i++) {
				GroupContactInfo group = allContactFull.get(i);
				for (ContactInfo cInfo : group.getAllContacts()) {
					if (cInfo.getRecordPath().equals(recordPath)) {
						return true;
					}
				}
			}
		}
		return fileIsExist;
	}

	private void chooseContactForRingtone(Uri uri) {
	}

	private void leaveEditor() {
		onBackPressed();
	}

	/**
	 * Creates a random id once and stores it; a stored 0 counts as no id, so a fresh one is
	 * generated.
	 */
	long getUniqueId() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		long id = prefs.getLong(PREF_UNIQUE_ID, 0);
		if (id != 0) {
			return id;
		}
		// Return a random number
		Random gen = new Random();
		id = gen.nextLong();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_UNIQUE_ID, id);
		editor.commit();

		return id;
	}

	private void showFinalAlert(Exception e, int messageResourceId) {
		showFinalAlert(e, getResources().getText(messageResourceId));
	}

	/**
	 * Only whether e is null matters: non-null gives the failure title and sets RESULT_CANCELED,
	 * null gives the success title. Either way, OK closes the editor.
	 */
	private void showFinalAlert(Exception e, CharSequence message) {
		CharSequence title;
		if (e != null) {
			title = getResources().getText(R.string.alert_title_failure);

			setResult(RESULT_CANCELED, new Intent());
		} else {
			title = getResources().getText(R.string.alert_title_success);
		}

		new AlertDialog.Builder(RingtoneEditActivity.this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onBackPressed();
					}
				}).setCancelable(false).show();
	}

	private String getStackTrace(Exception e) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The autoflushing PrintWriter pushes each trace line into the buffer, so toString returns
		// the whole trace.
		e.printStackTrace(new PrintWriter(stream, true));
		return stream.toString();
	}

	/**
	 * Shows errorString in a non-cancelable dialog whose OK closes the editor; the internal name
	 * and exception do not appear. If the dialog cannot be shown, a toast is used and the editor
	 * closes at once.
	 */
	private void handleFatalError(final CharSequence errorInternalName, final CharSequence errorString, final Exception exception) {
		try {
			new AlertDialog.Builder(RingtoneEditActivity.this).setTitle(R.string.alert_title_failure).setMessage(errorString)
					.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onBackPressed();
						}
					}).setCancelable(false).show();
		} catch (Exception e) {
			Toast.makeText(RingtoneEditActivity.this, getResources().getString(R.string.alert_title_failure) + ": " + errorString, Toast.LENGTH_LONG)
					.show();
			onBackPressed();
		}
	}

	void showServerPrompt(boolean submitStats) {

	}

	/**
	 * Writes the edited audio off the UI thread. Frame numbers are computed by saveRingtone, and
	 * each range reaches the write methods as a start frame and a frame count.
	 */
	private class SaveRingtoneThread extends Thread {
		final int duration;

		SaveRingtoneThread(int kind, String outPath, int startFrame, int endFrame, int secondStartFrame, final int secondEndFrame,
				CharSequence title, int duration) {
			mOutPath = outPath;
			mStartFrame = startFrame;
			mEndFrame = endFrame;
			this.title = title;
			this.duration = duration;
			this.secondStartFrame = secondStartFrame;
			this.secondEndFrame = secondEndFrame;
			this.kind = kind;
		}

		final String mOutPath;
		final int mStartFrame;
		final int mEndFrame;
		final int secondStartFrame;
		final int secondEndFrame;
		final int kind;
		final CharSequence title;

		@Override
		public void run() {
			final File outFile = new File(mOutPath);

			try {
				switch (kind) {
				case KIND_TRIM:
					// Trim writes one range; middle and duplicate pass two ranges that the sound
					// file joins into the output.
					mSoundFile.WriteFile(outFile, mStartFrame, mEndFrame - mStartFrame);
					break;
				case KIND_MIDDLE:
					mSoundFile.WriteFileMiddle(outFile, mStartFrame, mEndFrame - mStartFrame, secondStartFrame, secondEndFrame
							- secondStartFrame);
					break;
				case KIND_DUPLICATE:
					mSoundFile.WriteFileDuplicate(outFile, mStartFrame, mEndFrame - mStartFrame, secondStartFrame, secondEndFrame
							- secondStartFrame);
					break;
				}

				// Try to load the new file to make sure it worked
				CheapSoundFile.create(mOutPath, new NoopProgressListener());
				mProgressDialog.dismiss();

				mHandler.post(new AfterSaveRunnable(outFile));
			} catch (final Exception e) {
				Exception error = e;
				mProgressDialog.dismiss();

				final CharSequence errorMessage;
				// A full disk gets its own message, and its exception is dropped.
				if ("No space left on device".equals(e.getMessage())) {
					errorMessage = getResources().getText(R.string.no_space_error);
					error = null;
				} else {
					errorMessage = getResources().getText(R.string.write_error);
				}
				mHandler.post(new SaveErrorRunnable(errorMessage, error));
				return;
			}
		}

		class NoopProgressListener implements CheapSoundFile.ProgressListener {
			@Override
			public boolean reportProgress(double frac) {
				// Do nothing - we're not going to try to
				// estimate when reloading a saved sound
				// since it's usually fast, but hard to
				// estimate anyway.
				return true; // Keep going
			}
		}

		class SaveErrorRunnable implements Runnable {
			final CharSequence title;
			final Exception error;

			SaveErrorRunnable(CharSequence title, Exception error) {
				this.title = title;
				this.error = error;
			}

			@Override
			public void run() {
				handleFatalError("WriteError", title, error);
			}
		}

		class AfterSaveRunnable implements Runnable {
			final File file;

			AfterSaveRunnable(File file) {
				this.file = file;
			}

			@Override
			public void run() {
				// Any Throwable from registering the file is only printed, so a database or
				// MediaStore failure cannot crash the UI thread.
				try {
					afterSavingRingtone(title, mOutPath, file, duration);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Posted by markerFocus with a delay, so the redraw happens after any touch event that caused
	 * the focus.
	 */
	private class UpdateDisplayRunnable implements Runnable {
		@Override
		public void run() {
			updateDisplay();
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Only the field with focus moves its marker; the periodic refresh writes only
			// unfocused fields, so its updates never feed back here. Text that does not parse,
			// such as an empty field or a lone dot, is ignored.
			if (mStartText.hasFocus()) {
				try {
					mStartPos = mWaveformView.secondsToPixels(Double.parseDouble(mStartText.getText().toString()));
					updateDisplay();
				} catch (final NumberFormatException e) {

				}
			}
			if (mEndText.hasFocus()) {
				try {
					// A typed end time past the file end is clamped to mMaxPos; the start time is
					// not clamped here.
					if (!(mMaxPos < mWaveformView.secondsToPixels(Double.parseDouble(mEndText.getText().toString())))) mEndPos = mWaveformView
							.secondsToPixels(Double.parseDouble(mEndText.getText().toString()));
					else mEndPos = mMaxPos;

					updateDisplay();
				} catch (final NumberFormatException e) {

				}
			}

			setDurationTimerPreview();
		}
	};

	private Context context;
	/**
	 * Holds preview playback state that the seek loops, seekbar listener and duplicate passes read
	 * and set through its accessors.
	 */
	private ObjectPlayMedia objPlay;

	/**
	 * Duplicate preview in two passes: 0 to the end marker, then the start marker to the end of
	 * the file, so the selection is heard twice. Like the other play methods it toggles: a call
	 * during playback only pauses.
	 */
	private synchronized void onPlayDuplicate(final boolean isPlayFirst, final int durationFirst, int startPos, int endPos) {
		if (mIsPlaying) {
			handlePause();
			return;
		}
		if (mPlayer == null) {
			// Not initialized yet
			return;
		}
		try {
			// An empty selection has nothing to repeat, so the first pass is skipped and the whole
			// file plays as the second pass.
			if (isPlayFirst && mEndPos == mStartPos) {
				mIsPlaying = false;
				onPlayDuplicate(false, durationFirst, 0, mMaxPos);
				return;
			}

			mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPos);

			mPlayEndMsec = mWaveformView.pixelsToMillisecs(endPos);
			mPlayStartOffset = 0;

			// Milliseconds are turned into frames and then into byte offsets; a negative offset
			// means that frame cannot be seeked, and the whole-file player is kept.
			int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
			int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
			int startByte = mSoundFile.getSeekableFrameOffset(startFrame);
			int endByte = mSoundFile.getSeekableFrameOffset(endFrame);

			if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
				try {
					mPlayer.release();
					mPlayer = null;
					mPlayer = new MediaPlayer();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setLooping(false);
					FileInputStream subsetInputStream = new FileInputStream(mFile.getAbsolutePath());
					// The new player holds only the bytes of this pass, so its position 0 is
					// mPlayStartMsec, recorded as mPlayStartOffset. The descriptor can be closed
					// once setDataSource returns.
					mPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
					subsetInputStream.close();
					mPlayer.prepare();
					if (isPlayPreview) objPlay.setEnableSeekBar(true);
					mPlayStartOffset = mPlayStartMsec;
					// Every call in this class passes 0, so the seekbar maximum is left unchanged.
					if (durationFirst > 0) {
						mSeekbar.setMax(durationFirst);
					}

					// Update Seekbar
					seekUpdation();

				} catch (final Exception e) {
					// When opening the subset fails, the player is reset onto the whole file, and
					// the offset of 0 makes the code below seek to the pass start.
					e.printStackTrace();
					System.out.println("Exception trying to play file subset");
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(mFile.getAbsolutePath());
					mPlayer.prepare();
					mPlayStartOffset = 0;
				}
			}

			mIsPlaying = true;
			if (mPlayStartOffset == 0) {
				mPlayer.seekTo(mPlayStartMsec);
			}
			mPlayer.start();

			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public synchronized void onCompletion(MediaPlayer mp) {
					// At the end of the first pass, mIsPlaying is cleared before the second pass
					// starts, so the toggle check at the top does not treat it as a pause.
					if (isPlayFirst) {
						objPlay.setDurationFirst(true);
						mIsPlaying = false;
						objPlay.setPlayFirst(false);
						onPlayDuplicate(objPlay.isPlayFirst(), 0, mStartPos, mMaxPos);
					} else {
						handlePause();
					}
				}
			});

			updateDisplay();
			enableDisableButtons();

		} catch (final Exception e) {
			showFinalAlert(e, R.string.play_error);
			return;
		}
	}

	/**
	 * Two-pass playback of the audio outside the selection: the first window the caller gives,
	 * then the end marker to the file end. A first pass that would start at the start marker is
	 * skipped. Subset handling matches onPlayDuplicate.
	 */
	private synchronized void onPlayFirst(final boolean isPlayFirst, final int durationFirst, int startPos, int endPos) {
		if (mIsPlaying) {
			handlePause();
			return;
		}
		if (mPlayer == null) {
			// Not initialized yet
			return;
		}
		try {
			if (isPlayFirst && startPos == mStartPos) {
				mIsPlaying = false;
				onPlayFirst(false, durationFirst, mEndPos, mMaxPos);
				return;
			}

			mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPos);

			mPlayEndMsec = mWaveformView.pixelsToMillisecs(endPos);
			mPlayStartOffset = 0;
			int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
			int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
			int startByte = mSoundFile.getSeekableFrameOffset(startFrame);
			int endByte = mSoundFile.getSeekableFrameOffset(endFrame);

			if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
				try {
					mPlayer.release();
					mPlayer = null;
					mPlayer = new MediaPlayer();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					FileInputStream subsetInputStream = new FileInputStream(mFile.getAbsolutePath());
					mPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
					subsetInputStream.close();
					mPlayer.prepare();

					if (isPlayPreview) objPlay.setEnableSeekBar(true);
					mPlayStartOffset = mPlayStartMsec;
					if (durationFirst > 0) {
						mSeekbar.setMax(durationFirst);
					}

					// Update Seekbar
					seekUpdation();

				} catch (final Exception e) {
					e.printStackTrace();
					System.out.println("Exception trying to play file subset");
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mPlayer.setDataSource(mFile.getAbsolutePath());
					mPlayer.prepare();
					mPlayStartOffset = 0;
				}
			}

			mIsPlaying = true;

			if (mPlayStartOffset == 0) {
				mPlayer.seekTo(mPlayStartMsec);
			}
			mPlayer.start();
			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public synchronized void onCompletion(MediaPlayer mp) {
					if (isPlayFirst) {
						objPlay.setDurationFirst(true);
						mIsPlaying = false;
						objPlay.setPlayFirst(false);
						onPlayFirst(objPlay.isPlayFirst(), 0, mEndPos, mMaxPos);
					} else {
						handlePause();
					}
				}
			});

			updateDisplay();
			enableDisableButtons();

		} catch (final Exception e) {
			showFinalAlert(e, R.string.play_error);
			return;
		}
	}

	/**
	 * Length in ms of the first part of a middle preview, 0 when the start marker is at 0; the
	 * seek loop and seekbar add it to second-part positions.
	 */
	private int mDurationFirst = 0;
	/**
	 * Tells the middle-preview seek loop whether it has already jumped to the second part.
	 */
	boolean isPlayingFirstDone = false;

	private synchronized void onPlayPreview() {
		if (mIsPlaying) {
			handlePause();
			return;
		}
		if (mPlayer == null) {
			// Not initialized yet
			return;
		}
		try {
			switch (kindEditor) {
			case KIND_TRIM:
				mPlayStartMsec = mWaveformView.pixelsToMillisecs(mStartPos);
				mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);

				// An empty or reversed selection gives a non-positive duration, and nothing plays.
				mDuration = mPlayEndMsec - mPlayStartMsec;

				if (mDuration <= 0) {
					break;
				} else {
					mIsPlaying = true;
					mPlayer.seekTo(mPlayStartMsec);
					mPlayer.start();
					// The completion listener fires only at the end of the file; stopping at the
					// selection end is left to seekUpdationV2 and updateDisplay.
					mPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public synchronized void onCompletion(MediaPlayer mp) {
							handlePause();
						}
					});
					if (isPlayPreview) {
						objPlay.setEnableSeekBar(true);
					}
					mSeekbar.setMax(mDuration);
					seekUpdationV2();

					updateDisplay();
					enableDisableButtons();
				}
				break;
			case KIND_MIDDLE:
				// With the start marker at 0 there is no first part, so the preview plays straight
				// from the end marker to the end of the file.
				if (mStartPos <= 0) {
					mPlayStartMsec = mWaveformView.pixelsToMillisecs(mEndPos);
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
					isPlayingFirstDone = true;
					mDurationFirst = 0;

				} else {
					isPlayingFirstDone = false;
					mPlayStartMsec = 0;
					mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
					mDurationFirst = mPlayEndMsec;

				}
				if (mPlayEndMsec - mPlayStartMsec <= 0) {
					break;
				} else {
					mPlayStartOffset = 0;
					mIsPlaying = true;

					if (mPlayStartOffset == 0) {
						mPlayer.seekTo(mPlayStartMsec);
					}
					mPlayer.start();
					mPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public synchronized void onCompletion(MediaPlayer mp) {
							handlePause();
						}
					});

					if (isPlayPreview) objPlay.setEnableSeekBar(true);
					// The full preview length is the file minus the removed span; for example,
					// 60000 - (20000 - 10000) = 50000 ms.
					mDuration = mWaveformView.pixelsToMillisecs(mMaxPos)
							- (mWaveformView.pixelsToMillisecs(mEndPos) - mWaveformView.pixelsToMillisecs(mStartPos));
					mSeekbar.setMax(mDuration);

					seekUpdationV2();
					updateDisplay();
					enableDisableButtons();
				}
				break;
			case KIND_DUPLICATE:
				// The first pass plays up to the end marker; its completion plays the second.
				objPlay.setPlayFirst(true);
				onPlayDuplicate(objPlay.isPlayFirst(), 0, 0, mEndPos);
				break;
			}
		} catch (final Exception e) {
			showFinalAlert(e, R.string.play_error);
			return;
		}
	}

	/**
	 * Plain playback from the given pixel to the end of the file, with no seekbar and no subset
	 * player; a call during playback only pauses.
	 */
	private synchronized void onPlay(int startPosition) {
		if (mIsPlaying) {
			handlePause();
			return;
		}
		if (mPlayer == null) {
			// Not initialized yet
			return;
		}
		try {
			mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
			mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
			mPlayStartOffset = 0;
			mIsPlaying = true;

			if (mPlayStartOffset == 0) {
				mPlayer.seekTo(mPlayStartMsec);
			}
			mPlayer.start();
			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public synchronized void onCompletion(MediaPlayer mp) {
					handlePause();
				}
			});
			updateDisplay();
			enableDisableButtons();
		} catch (final Exception e) {
			showFinalAlert(e, R.string.play_error);
			return;
		}
	}

	/**
	 * Shows the result length for the current mode. For example, with mMaxPos 600 and markers at
	 * 100 and 200, trim formats 100 px, middle 500 px and duplicate 700 px. The label is left
	 * alone during playback.
	 */
	private void setDurationTimerPreview() {
		String durationText = "00:00";
		switch (kindEditor) {
		case KIND_TRIM:
			durationText = formatTime(mEndPos - mStartPos);
			break;
		case KIND_MIDDLE:
			durationText = formatTime(mMaxPos - (mEndPos - mStartPos));
			break;
		case KIND_DUPLICATE:
			durationText = formatTime(mMaxPos + (mEndPos - mStartPos));
			break;
		}
		if (!mIsPlaying) {
			mTimerPreview.setText(durationText);
		}

	}

	private void onSave() {
		if (mIsPlaying) {
			handlePause();
		}

		// The contact list is copied before the dialog, and fileIsExist checks against this copy.
		allContactFull = MainAdapter.lastLoadedContacts;

		final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// The dialog suggests the loaded file name without its last extension, for example
		// "call_01" for "call_01.mp3". It returns the chosen name in obj and the kind in arg1
		// through the Message handler.
		new FileSaveDialog(RingtoneEditActivity.this, getResources(), mFile.getName().substring(0,
				mFile.getName().lastIndexOf(".")), Message.obtain(new Handler() {
			public void handleMessage(Message response) {
				CharSequence richName = (CharSequence) response.obj;
				mNewFileKind = response.arg1;

				saveRingtone(richName);
			}
		})).show();
	}

	private void saveRingtone(final CharSequence title) {

		// Null means every candidate name is taken or the cleaned title failed the
		// UtilsFun.isOnlySpaces check. The exception passed on only marks the alert as a
		// failure.
		String outPath = makeRingtoneFilename(title, mExtension);
		if (outPath == null) {
			showFinalAlert(new Exception(), R.string.no_unique_filename);
			return;
		}

		// A name already used by a saved call is refused with a toast and no alert, so the editor
		// stays open.
		if (fileIsExist(outPath)) {
			Toast.makeText(RingtoneEditActivity.this, getResources().getString(R.string.file_exist_mes), Toast.LENGTH_LONG).show();
			return;
		}

		mDstFilename = outPath;

		double startTime = mWaveformView.pixelsToSeconds(mStartPos);
		double endTime = mWaveformView.pixelsToSeconds(mEndPos);

		// Reversed markers are collapsed to an empty selection at the end marker.
		if (startTime > endTime) {
			startTime = endTime;
		}

		int startFrame;
		int endFrame;
		int startFrame2;
		int endFrame2;

		int durationAll = 0;

		// For a 60 s file with markers at 10 s and 20 s: trim writes 10–20 s, lasting 10 s; middle
		// writes 0–10 s and 20–60 s, lasting 50 s; duplicate writes 0–20 s and 10–60 s, lasting 70
		// s. Only the trim duration is rounded, with +0.5; the others are truncated.
		switch (kindEditor) {
		case KIND_TRIM:
			startFrame = mWaveformView.secondsToFrames(startTime);
			endFrame = mWaveformView.secondsToFrames(endTime);
			startFrame2 = 0;
			endFrame2 = 0;
			durationAll = (int) (endTime - startTime + 0.5);
			break;
		case KIND_MIDDLE:
			final double fullDuration = mWaveformView.pixelsToSeconds(mMaxPos);
			startFrame = mWaveformView.secondsToFrames(0.0);
			endFrame = mWaveformView.secondsToFrames(startTime);

			startFrame2 = mWaveformView.secondsToFrames(endTime);
			endFrame2 = mWaveformView.secondsToFrames(fullDuration);
			durationAll = (int) (fullDuration - (endTime - startTime));

			break;
		case KIND_DUPLICATE:
			final double fullDurationn = mWaveformView.pixelsToSeconds(mMaxPos);
			startFrame = mWaveformView.secondsToFrames(0.0);
			endFrame = mWaveformView.secondsToFrames(endTime);
			startFrame2 = mWaveformView.secondsToFrames(startTime);
			endFrame2 = mWaveformView.secondsToFrames(fullDurationn);
			durationAll = (int) ((endTime - startTime) + fullDurationn);

			break;
		default:
			startFrame = 0;
			endFrame = 0;
			startFrame2 = 0;
			endFrame2 = 0;
			break;
		}

		// A non-cancelable spinner blocks edits while the thread writes; the thread dismisses it
		// on both success and error.
		mProgressDialog = new ProgressDialog(RingtoneEditActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(R.string.progress_dialog_saving);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		final SaveRingtoneThread thread = new SaveRingtoneThread(kindEditor, outPath, startFrame, endFrame, startFrame2, endFrame2,
				title, durationAll);
		thread.start();
	}

	@Override
	public void onBackPressed() {
		// Marking the exit as a back press keeps onPause from clearing isSubActivityBack, so
		// MainActivity does not ask for the passcode on return.
		isBackPressed = true;
		MainActivity.isSubActivityBack = true;
		finish();
	}

	boolean isBackPressed = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Space plays from the start marker with seekbar seeking disabled; pressing it again
		// pauses through onPlay's toggle.
		if (keyCode == KeyEvent.KEYCODE_SPACE) {
			objPlay.setEnableSeekBar(false);
			onPlay(mStartPos);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The zoom level is read before the views are rebuilt. It is restored 500 ms later, once
		// the new layout exists, and the pixel fields survive because loadGui does not reset them.
		int saveZoomLevel = mWaveformView.getZoomLevel();
		super.onConfigurationChanged(newConfig);

		mHasSetWaveHeight = false;

		loadGui();

		enableZoomButtons();
		mHandler.postDelayed(new ZoomRestoreRunnable(saveZoomLevel), 500);
	}

	@Override
	public void waveformTouchStart(float x) {
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = mOffset;
		mFlingVelocity = 0;
		mWaveformTouchStartMsec = System.currentTimeMillis();
	}

	@Override
	public void waveformTouchMove(float x) {
		// Dragging scrolls opposite to the finger, clamped by trap. For example, an initial offset
		// of 100 with a touch moving from x 300 to 250 gives 150.
		mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
		updateDisplay();
	}

	@Override
	public void waveformTouchEnd() {
		mTouchDragging = false;
		mOffsetGoal = mOffset;

		long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
		// A touch under 300 ms counts as a tap at the touch x plus the scroll. During playback it
		// seeks there, converted to the subset player's time, if it lies inside the window, and
		// pauses otherwise; when stopped it starts plain playback from that pixel.
		if (elapsedMsec < 300) {

			if (mIsPlaying) {

				final int seekMsec = mWaveformView.pixelsToMillisecs((int) (mTouchStart + mOffset));
				if (seekMsec >= mPlayStartMsec && seekMsec < mPlayEndMsec) {
					mPlayer.seekTo(seekMsec - mPlayStartOffset);
				} else {
					handlePause();
				}

			} else {
				objPlay.setEnableSeekBar(false);
				onPlay((int) (mTouchStart + mOffset));
			}
		}
	}

	@Override
	public void waveformFling(float x) {
		mTouchDragging = false;
		mOffsetGoal = mOffset;
		// The velocity is negated so the content keeps moving the way the finger flicked;
		// updateDisplay then decays it frame by frame.
		mFlingVelocity = (int) (-x);
		updateDisplay();
	}

	@Override
	public void waveformDraw() {
		// Called on each waveform draw. Calling updateDisplay again, which invalidates the view,
		// keeps the animation running while the offset chases its goal (unless keys are moving a
		// marker), while playing and while a fling lasts.
		mWidth = mWaveformView.getMeasuredWidth();
		if (mOffsetGoal != mOffset && !mKeyDown) updateDisplay();
		else if (mIsPlaying) updateDisplay();
		else if (mFlingVelocity != 0) updateDisplay();
	}

	@Override
	public void markerTouchStart(MarkerView marker, float x) {
		mTouchDragging = true;
		mTouchStart = x;
		// Both markers' starting positions are saved, because dragging the start marker moves the
		// whole selection.
		mTouchInitialStartPos = mStartPos;
		mTouchInitialEndPos = mEndPos;

		final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(marker.getWindowToken(), 0);
	}

	@Override
	public void markerTouchMove(MarkerView marker, float x) {
		float delta = x - mTouchStart;

		// Dragging the start marker shifts both markers by the same delta, each clamped
		// separately; for example, 100/300 dragged +50 becomes 150/350. Dragging the end marker
		// moves only the end and never places it before the start.
		if (marker == mStartMarker) {
			mStartPos = trap((int) (mTouchInitialStartPos + delta));
			mEndPos = trap((int) (mTouchInitialEndPos + delta));
		} else {
			mEndPos = trap((int) (mTouchInitialEndPos + delta));
			if (mEndPos < mStartPos) mEndPos = mStartPos;
		}
		updateDisplay();
	}

	@Override
	public void markerTouchEnd(MarkerView marker) {
		mTouchDragging = false;
		if (marker == mStartMarker) {
			setOffsetGoalStart();
		} else {
			setOffsetGoalEnd();
		}
	}

	@Override
	public void markerFocus(MarkerView marker) {
		// Focus ends any key-driven move and centres the focused marker without redrawing right
		// away.
		mKeyDown = false;
		if (marker == mStartMarker) {
			setOffsetGoalStartNoUpdate();
		} else {
			setOffsetGoalEndNoUpdate();
		}

		// Delay updaing the display because if this focus was in
		// response to a touch event, we want to receive the touch
		// event too before updating the display.
		mHandler.postDelayed(new UpdateDisplayRunnable(), 100);
	}

	@Override
	public void markerLeft(MarkerView marker, int velocity) {
		mKeyDown = true;

		// The start marker moves left by velocity, and the end moves by the shift the start
		// actually made, keeping the span. For example, start 20, end 80 and velocity 30 give
		// start 0 and end 60.
		if (marker == mStartMarker) {
			int saveStart = mStartPos;
			mStartPos = trap(mStartPos - velocity);
			mEndPos = trap(mEndPos - (saveStart - mStartPos));
			setOffsetGoalStart();
		}

		if (marker == mEndMarker) {
			// An end marker sitting on the start pushes both markers left together; otherwise only
			// the end moves.
			if (mEndPos == mStartPos) {
				mStartPos = trap(mStartPos - velocity);
				mEndPos = mStartPos;
			} else {
				mEndPos = trap(mEndPos - velocity);
			}

			setOffsetGoalEnd();
		}

		updateDisplay();
	}

	@Override
	public void markerRight(MarkerView marker, int velocity) {
		mKeyDown = true;

		// Moving the start right shifts the end by the same amount, each capped at mMaxPos; the
		// end marker alone moves right up to mMaxPos.
		if (marker == mStartMarker) {
			int saveStart = mStartPos;
			mStartPos += velocity;
			if (mStartPos > mMaxPos) mStartPos = mMaxPos;
			mEndPos += (mStartPos - saveStart);
			if (mEndPos > mMaxPos) mEndPos = mMaxPos;

			setOffsetGoalStart();
		}

		if (marker == mEndMarker) {
			mEndPos += velocity;
			if (mEndPos > mMaxPos) mEndPos = mMaxPos;

			setOffsetGoalEnd();
		}

		updateDisplay();
	}

	@Override
	public void markerEnter(MarkerView marker) {

	}

	@Override
	public void markerKeyUp() {
		mKeyDown = false;
		updateDisplay();
	}

	@Override
	public void markerDraw() {
	}

	/**
	 * Clamps a pixel position to 0 through mMaxPos.
	 */
	private int trap(int pos) {
		if (pos < 0) return 0;
		if (pos > mMaxPos) return mMaxPos;
		return pos;
	}

	/**
	 * Reads the file path from the first row's DATA column. An empty result, a missing column or
	 * any other failure returns null, and the cursor is always closed.
	 */
	private String getFilenameFromUri(Uri contentUri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(contentUri, null, "", null, null);

			if (cursor.getCount() == 0) {
				return null;
			}

			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		} catch (final Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The extension includes the dot, as in ".mp3". A missing file, or a name without a dot,
	 * yields ".null".
	 */
	private String getExtensionFromFile(File file) {
		String ext = ".null";
		if (file.exists() && file.getName().contains(".")) {
			ext = file.getName().substring(file.getName().lastIndexOf("."));
		}

		return ext;
	}

	/**
	 * Display.getSize returns the area the app can use, which excludes system decorations such as
	 * the navigation bar.
	 */
	@SuppressLint("NewApi")
	public static Point getAppUsableScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * The physical display size: getRealSize from API 17, the reflective raw width and height on
	 * API 14 to 16. A failed lookup or an older API leaves the fields at 0.
	 */
	@SuppressLint("NewApi")
	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}

		return size;
	}

	/**
	 * The navigation bar's size is the gap between real and usable size. A bar on the right gives
	 * (width gap, usable height), and one at the bottom gives (usable width, height gap). For
	 * example, real 1080x1920 with usable 1080x1794 gives (1080, 126). With no gap, or below API
	 * 13, it returns (0, 0).
	 */
	public static Point getNavigationBarSize(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			return new Point();
		}

		Point appUsableSize = getAppUsableScreenSize(context);
		Point realScreenSize = getRealScreenSize(context);

		// navigation bar on the right
		if (appUsableSize.x < realScreenSize.x) {
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}

		// navigation bar is not present
		return new Point();
	}

	/**
	 * Preference keys; this class reads and writes PREF_UNIQUE_ID in getUniqueId and
	 * PREF_SUCCESS_COUNT after a save.
	 */
	public static final String PREF_UNIQUE_ID = "unique_id";
	public static final String PREF_STATS_SERVER_ALLOWED = "stats_server_allowed";
	public static final String PREF_STATS_SERVER_CHECK = "stats_server_check";
	public static final String PREF_ERR_SERVER_ALLOWED = "err_server_allowed";
	public static final String PREF_ERR_SERVER_CHECK = "err_server_check";
	public static final String PREF_ERROR_COUNT = "error_count";
	public static final String PREF_SUCCESS_COUNT = "success_count";

	public static final int SERVER_ALLOWED_UNKNOWN = 0;
	public static final int SERVER_ALLOWED_NO = 1;
	public static final int SERVER_ALLOWED_YES = 2;
	private MarkerView mStartMarker;
	private MarkerView mEndMarker;
	private WaveformView mWaveformView;

	private TextView mInfo;
	/**
	 * Empty until a file is opened; loadGui writes it back into the rebuilt info view after a
	 * rotation.
	 */
	private String mCaption = "";

	/**
	 * Runs after a configuration change has rebuilt the views. It focuses the start marker, which
	 * schedules centring on it, then restores the saved zoom level and bar heights and redraws.
	 */
	class ZoomRestoreRunnable implements Runnable {

		final int zoomLevel;

		ZoomRestoreRunnable(int level) {
			zoomLevel = level;
		}

		@Override
		public void run() {
			mStartMarker.requestFocus();
			markerFocus(mStartMarker);
			mWaveformView.setZoomLevel(zoomLevel);
			mWaveformView.recomputeHeights(mDensity);
			updateDisplay();
		}
	}
}
