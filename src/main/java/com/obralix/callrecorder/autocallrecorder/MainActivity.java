/*
 * Runs the main screen of a call recorder: a navigation drawer picks one of four call lists, and
 * each list is shown in a fresh MainFragment that the toolbar's search, delete, share and
 * check-all controls act on. The last shown list and the drawer's open state are saved in
 * onDestroy and read back in the next onCreate. Static flags (isHomeClick, isScreenOn,
 * isSubActivityBack) are set by the home watcher, the screen receiver and onPause. onResume reads
 * them to decide whether to launch PatternUnlockActivity when a passcode is enabled. When
 * Utils.isShowAds allows it, the screen also loads a banner, an interstitial behind the gift
 * button, an exit-dialog ad and a start-up full ad, and it prompts for the pro version.
 */
package com.obralix.callrecorder.autocallrecorder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.callrecorder.R;
import com.obralix.callrecorder.asynctask.LoadDataBaseTask;
import com.obralix.callrecorder.folder.UtilsFun;
import com.obralix.callrecorder.fragment.MainFragment;
import com.obralix.callrecorder.listener.HomeWatcher;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.BitmapDecode;
import com.obralix.callrecorder.utils.MyViewUtils;
import com.obralix.callrecorder.utils.NetworkUtil;
import com.obralix.callrecorder.utils.RecodeUtils;
import com.obralix.callrecorder.utils.Utils;
import com.obralix.callrecorder.view.EmptyView;
import com.obralix.callrecorder.view.MySearchView;
import com.obralix.lib.AppSelfLib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity implements MySearchView.ItfMyToolbarListener {

    /**
     * List indexes kept in currentFragment and passed to MainFragment.newInstance; MainAdapter
     * takes them as its tab type.
     */
    public static final int ALL_CALL = 0;
    public static final int OUT_GOING = 1;
    public static final int INCOMING = 2;
    public static final int IMPORTANT = 3;
    /**
     * These fragment tags are also persisted under PREF_KEY_STORE_TAG, and onCreate compares the
     * stored value against these exact strings. A stored tag that matches none of them leaves
     * currentFragment and mCurrentNavigation at their previous values, while the unknown string is
     * still used as the fragment tag.
     */
    private static final String MAIN_TAG_All_CALL = "MAIN_TAG_All_CALL";
    private static final String MAIN_TAG_INCOMING = "MAIN_TAG_INCOMING";
    private static final String MAIN_TAG_INPORTANT = "MAIN_TAG_INPORTANT";
    private static final String MAIN_TAG_OUT_GOING = "MAIN_TAG_OUT_GOING";
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    /**
     * onActivityResult keeps a result intent only when it comes back for this request code with
     * RESULT_OK.
     */
    private static final int SEARCH_ACTIVITY = 234;
    public static final int SET_CONTACT_RINGTONE = 232;
    /**
     * Static, so it outlives a single activity instance within the process; it holds one of the
     * list index constants (0 to 3), not a menu item id.
     */
    private static int currentFragment = ALL_CALL;
    /**
     * showLibrary clears this list and then adds the new tag, so it holds at most one tag;
     * restoreState replays it into the navigation state.
     */
    private static List<String> mState = new ArrayList<>();
    /**
     * Loaded from assets on each onCreate and left static so other screens can read them; they
     * stay null until the first onCreate has run.
     */
    public static Typeface faceMedium;
    public static Typeface faceLight;
    public static Typeface faceBold;
    public static Typeface faceRegular;
    public static String EVENT_UPDATE_VIEW = "EVENT_UPDATE_VIEW";
    /**
     * This action is registered with LocalBroadcastManager in onCreate, and any matching local
     * broadcast reloads the call database through reloadData.
     */
    public static String EVENT_RELOAD_DATA = "V2_EVENT_RELOAD_DATA";
    /**
     * Set by the HomeWatcher callbacks and consumed in onResume to show the lock screen; onDestroy
     * resets it.
     */
    public static boolean isHomeClick = false;
    /**
     * onPause sets this to false, and onCreate and onResume set it back to true. When onResume
     * reaches its last branch with this still false, it shows the lock screen if a passcode is
     * enabled.
     */
    public static boolean isSubActivityBack = true;
    /**
     * Incremented once in each onCreate.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);
    /**
     * Set by the screen-on receiver when the lock could not be shown at once, so that the next
     * onResume shows it instead.
     */
    public static boolean isScreenOn = false;
    public static long mRingID = -1;

    private Context mContext;
    private EmptyView mEmptyView;
    private DrawerLayout mDrawerLayout;

    /**
     * Tag of the list on screen, written to preferences in onDestroy so the next launch reopens
     * the same list.
     */
    private String mCurrentTagFragment = MAIN_TAG_All_CALL;

    private Intent mServiceIntent;

    private boolean isChangeFragment = false;
    public boolean mShowTrackInfo = true;

    public boolean mNowPlaying = false;
    /**
     * Set by restoreState and cleared again by the next onResume.
     */
    private boolean isReStoreState = false;

    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    break;
            }
        }
    };

    /**
     * Replaced by a new instance on every showLibrary call; search, check-all, delete and share
     * are all forwarded to whichever instance is current.
     */
    private MainFragment mMainFragment;
    private ActionBarDrawerToggle mActToggle;

    /**
     * These keys live in the PreferencesUtils.PREF_NAME file: the last list tag, whether the
     * drawer was open, and the start-up counter that askUserGetProversion uses.
     */
    private String PREF_KEY_STORE_TAG = "PREF_KEY_STORE_TAG";
    private String PREF_KEY_STORE_MENU_IS_OPEN = "PREF_KEY_STORE_MENU_IS_OPEN";
    private String PREF_KEY_STORE_NUMBER_CLOSE_APP = "PREF_KEY_STORE_NUMBER_CLOSE_APP";

    private Intent mOnActivityResultIntent;

    // layout header
    private LinearLayout mLayoutDelShare;
    private EditText mEditSearch;
    private TextView tvVersionApp;

    // button
    private Button mBtnDelShare;
    public Button mBtnCancel;

    private ProgressBar mProgressBar;
    private RelativeLayout mLayoutCheckAll;
    private CheckBox mCheckAll;
    private NavigationView mNavigationView;
    private MySearchView mySearchView;
    /**
     * Any EVENT_RELOAD_DATA local broadcast reruns the database load for the current screen.
     */
    private BroadcastReceiver updateDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };
    private HomeWatcher mHomeWatcher;
    /**
     * True only between onResume and onPause; the screen-on receiver uses it to decide whether it
     * may start the lock screen itself.
     */
    private boolean isResumed = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. Only ACTION_SCREEN_ON passes the test
     * below, and screen-off events are ignored. If the passcode is on and the activity is resumed,
     * the lock starts immediately and isScreenOn is cleared. Otherwise isScreenOn stays true, so
     * onResume shows the lock later.
     */
    BroadcastReceiver screenOFFandON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                    && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
                if (PreferencesUtils.getPassEnable(MainActivity.this) && isResumed) {
                    isScreenOn = false;
                    Intent intent1 = new Intent(MainActivity.this, PatternUnlockActivity.class);
                    intent1.putExtra("action", "passcode_action_confirm");
                    // REORDER_TO_FRONT brings an existing PatternUnlockActivity in this task to
                    // the front instead of stacking a second copy.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent1);
                }
            }
        }
    };
    /**
     * Created in onCreate only when ads are shown and left null otherwise, which is why
     * onClickBtnGift checks for null.
     */
    public InterstitialAd mInterstitialAd;
    private FrameLayout viewAdsBottom;
    private Context context;
    /**
     * Menu item id of the current list; the post in onCreate and the delayed posts in
     * checkShowFragment use it to re-check the right drawer item.
     */
    int mCurrentNavigation = R.id.action_allcall;
    int mOldNavigation = mCurrentNavigation;

    /**
     * Counts start-up ad sequences and offers the pro app on every fourth one, but only while
     * asking is still enabled and the pro app is not available. Example: a stored count of 0 shows
     * nothing and stores 1; a stored count of 4 schedules the dialog and stores 5. Prompts then
     * fall on counts 8, 12 and so on. The count goes up on every call, whether or not a dialog is
     * shown.
     */
    private void askUserGetProversion() {
        SharedPreferences pre = mContext.getSharedPreferences(PreferencesUtils.PREF_NAME,
                MODE_PRIVATE);
        boolean isAskGetProVer = Utils.isAskGetProVersion(MainActivity.this);
        int number = pre.getInt(PREF_KEY_STORE_NUMBER_CLOSE_APP, 0);
        if (isAskGetProVer && RecodeUtils.isProVersionNotAvaiable(context) && number > 0 && (number % 4 == 0)) {
            // The dialog is built 100 ms later on the UI thread, and an exception thrown while
            // building or showing it is swallowed so that the prompt cannot crash the screen.
            mDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialogBuyAppPro();
                    } catch (Exception ignored) {
                    }
                }
            }, 100);
        }
        // commit() writes synchronously, so the incremented count is stored before this method
        // returns.
        pre.edit().putInt(PREF_KEY_STORE_NUMBER_CLOSE_APP, ++number).commit();
    }

    private void callAds() {
        AdsUtils.inflateSmartBannerAds(MainActivity.this, viewAdsBottom);

    }

    /**
     * While the application's start-up full ad is still loading, a progress dialog is shown and
     * the ad is polled every 100 ms for up to 4 s. Example: if the ad is ready at about 1.3 s, the
     * next tick shows it. If the application's failure flag turns true first, the wait ends
     * without an ad. After 4 s with neither, the dialog is dismissed and the pro prompt check
     * still runs.
     */
    private void checkForLoadOnCreateFullAd() {
        if (Utils.isShowAds()) {
            // Any earlier timer and progress dialog are cleared first, so two countdowns cannot
            // both show the ad or run the pro prompt.
            cancelTimer();
            if (!myApplication().mIsOnCreateFullAdAlreadyLoadFalse) {
                Utils.showProgress(this);
                mCountDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(4), 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (myApplication().mIsOnCreateFullAdAlreadyLoadFalse || fullAdOnCreateIsLoadedSuccess()) {
                            // onFinish is called by hand and the timer is then cancelled, so the
                            // system does not call onFinish a second time when the 4 s run out.
                            onFinish();
                            mCountDownTimer.cancel();
                        }
                    }

                    public void onFinish() {
                        if (fullAdOnCreateIsLoadedSuccess()) {
                            myApplication().mOncreateFullAd.show();
                            // The progress dialog stays up for 500 ms after show() and is then
                            // dismissed, after which the pro prompt check runs.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.dismissCurrentDialog();
                                    askUserGetProversion();
                                }
                            }, 500);
                        } else {
                            Utils.dismissCurrentDialog();
                            askUserGetProversion();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Only keyboard handling is set up here. Losing focus with an empty field hides the keyboard,
     * and the IME search key hides it and consumes the event. The filtering itself arrives through
     * handleSearch from MySearchView.
     */
    private void initSearchView() {
        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    if (mEditSearch.getText().length() == 0) {
                        hiddenVirtualKeyBoard();
                    }
                }
            }
        });

        mEditSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touch handling, including cursor placement and focus, to
                // the EditText itself.
                return false;
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handledEnterEvent = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hiddenVirtualKeyBoard();
                    handledEnterEvent = true;
                }
                return handledEnterEvent;
            }
        });

    }

    private FragmentManager.OnBackStackChangedListener getListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

            }
        };
    }

    /**
     * Decodes the menu background through BitmapDecode and sets it as the background of the drawer
     * header's layout_head view.
     */
    private void initNavigationView(NavigationView mNavigationView) {
        RelativeLayout layout = mNavigationView.getHeaderView(0).findViewById(R.id.layout_head);
        Bitmap bmp = BitmapDecode.getInstance().decodeResource(getResources(), R.drawable.bg_menu);
        Drawable d = new BitmapDrawable(bmp);
        layout.setBackgroundDrawable(d);

    }

    /**
     * Besides stopping the start-up ad countdown, this dismisses whatever progress dialog Utils is
     * holding, so onDestroy uses it to tidy up both.
     */
    protected void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        Utils.dismissCurrentDialog();
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }


    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Returns the static list index (ALL_CALL to IMPORTANT), not the menu id kept in
     * mCurrentNavigation.
     */
    public int getCurrentNavigation() {
        return currentFragment;
    }

    // open the navigation drawer
    @Override
    public void onClickBackDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onClickBtnSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Does nothing until the interstitial has loaded; onAdLoaded is also what reveals the gift
     * button.
     */
    @Override
    public void onClickBtnGift() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * The tag on mBtnDelShare encodes the selection mode: -1 means none, 0 means delete and 1
     * means share. A tap while already in delete mode does nothing, and a tap from share mode
     * switches straight to delete. An empty list only shows a toast.
     */
    @Override
    public void onClickBtnDel() {
        if ((int) mBtnDelShare.getTag() != 0) {
            // check list is empty
            if (mMainFragment != null && mMainFragment.isEmptyList()) {
                showToast(R.string.txt_empty_history_call);
                return;
            }

            // Unchecking check-all fires its listener when it was checked, which clears the
            // adapter's selection. Items picked in one mode therefore do not carry over into the
            // other.
            mCheckAll.setChecked(false);
            mLayoutDelShare.setVisibility(View.VISIBLE);
            mLayoutCheckAll.setVisibility(View.VISIBLE);
            mySearchView.setThemeBtnDel(R.drawable.circle_btn_focused_bkg, R.drawable.icons_bin_active_small);
            mySearchView.setThemeBtnShare(R.drawable.circle_btn_normal_bkg, R.drawable.icons_share_blue);
            mBtnDelShare.setText(R.string.delete);
            mBtnDelShare.setBackgroundResource(R.drawable.retangle_red_selector);
            mBtnDelShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_bin_white_small, 0, 0, 0);
            mBtnDelShare.setTag(0);

            if (mMainFragment != null) {
                mMainFragment.showCheckBox(true);
            }
        }
    }

    /**
     * Mirrors onClickBtnDel for share mode (tag 1), with the button colours and icons swapped.
     */
    @Override
    public void onClickBtnShare() {
        if ((int) mBtnDelShare.getTag() != 1) {
            // check list is empty
            if (mMainFragment != null && mMainFragment.isEmptyList()) {
                showToast(R.string.txt_empty_history_call);
                return;
            }

            mCheckAll.setChecked(false);
            mLayoutDelShare.setVisibility(View.VISIBLE);
            mLayoutCheckAll.setVisibility(View.VISIBLE);
            mySearchView.setThemeBtnDel(R.drawable.circle_btn_normal_bkg, R.drawable.icons_bin);
            mySearchView.setThemeBtnShare(R.drawable.circle_btn_focused_bkg,
                    R.drawable.icons_share_active_small);
            mBtnDelShare.setText(R.string.share);
            mBtnDelShare.setBackgroundResource(R.drawable.retangle_green_selector);
            mBtnDelShare.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_share_white_small, 0, 0, 0);
            mBtnDelShare.setTag(1);
            if (mMainFragment != null) {
                mMainFragment.showCheckBox(true);
            }
        }
    }

    @Override
    public void handleSearch(String str) {
        if (mMainFragment != null) {
            mMainFragment.searchLocal(str);
        }
    }

    public EmptyView getEmptyView() {
        return mEmptyView;
    }

    /**
     * Starts a new LoadDataBaseTask on each call; onResume and the EVENT_RELOAD_DATA receiver are
     * its callers here.
     */
    private void reloadData() {
        new LoadDataBaseTask(this).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (activitiesLaunched.incrementAndGet() > 1) {
        }
        // Passing null instead of savedInstanceState means the framework restores no saved
        // fragments. The list fragment is rebuilt below from the tag stored in preferences.
        super.onCreate(null);

        // If the layout cannot be inflated, the activity finishes and returns before any other
        // setup.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            finish();
            return;
        }
        context = this;
        try {
            new Utils().initSpecDevice(this);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        faceMedium = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-medium.ttf");
        faceLight = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-light.ttf");
        faceBold = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-bold.ttf");
        faceRegular = Typeface.createFromAsset(getAssets(), "fonts/sf-ui-text-regular.ttf");

        getSupportFragmentManager().addOnBackStackChangedListener(getListener());
        mContext = this;

        // create folder in ext sdcard
        String path = Environment.getExternalStorageDirectory().toString();
        UtilsFun.createFolderExtSDCard(mContext, path);
        UtilsFun.checkSpaceAndSaveValue(mContext, path);

        mySearchView = findViewById(R.id.search_view);

        mySearchView.setItfMyToolbarListener(this);
        // This default title remains when no tag is stored; the restore branch below overwrites
        // it.
        mySearchView.setMyTitle(getString(R.string.menu_all_call_title));
        viewAdsBottom = findViewById(R.id.view_banner_ads);
        mEditSearch = mySearchView.getEdtSearch();
        mEmptyView = findViewById(R.id.empty_view);
        // init search view in tool bar
        initSearchView();
        // This listener reads mCheckAll only when the row is clicked, which is after mCheckAll is
        // assigned a few lines below.
        mLayoutCheckAll = findViewById(R.id.ln_check);
        mLayoutCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckAll.setChecked(!mCheckAll.isChecked());
            }
        });
        mCheckAll = findViewById(R.id.checkbox_all);
        mCheckAll.setChecked(false);
        // Checking selects every row in the current fragment's adapter, and unchecking clears the
        // selection. This relies on showLibrary, later in onCreate, having set mMainFragment
        // before the user can tap.
        mCheckAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mMainFragment.mAdapter.setSelectAll();
                } else {
                    mMainFragment.mAdapter.clearSelected();
                }
            }
        });
        tvVersionApp = findViewById(R.id.tv_version);
        tvVersionApp.setText(MyViewUtils.getVersionCodeApp(this));
        // layout header

        mLayoutDelShare = findViewById(R.id.layout_delete_share);

        // button
        mBtnDelShare = findViewById(R.id.btn_del_share);
        // -1 marks that no selection mode is active. The tag must be set here, before any click
        // handler unboxes it with (int).
        mBtnDelShare.setTag(-1);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancel.setTypeface(faceRegular);
        mBtnDelShare.setTypeface(faceRegular);
        // Leaves selection mode: it hides the action bar and check-all row, restores the plain
        // toolbar icons, resets the tag to -1 and hides the row checkboxes. showLibrary triggers
        // this through performClick whenever the list changes.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutDelShare.setVisibility(View.GONE);
                mLayoutCheckAll.setVisibility(View.GONE);
                mySearchView.setThemeBtnDel(R.color.white, R.drawable.icons_bin);
                mySearchView.setThemeBtnShare(R.color.white, R.drawable.icons_share_blue);
                mBtnDelShare.setTag(-1);
                if (mMainFragment != null) {
                    mMainFragment.showCheckBox(false);
                }
            }
        });
        // Runs the bulk action that matches the current mode tag; with tag -1 a click does
        // nothing.
        mBtnDelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMainFragment != null) {
                    int tag = (int) view.getTag();
                    if (tag == 0) {
                        mMainFragment.onDeleteMultipleFile();
                    } else if (tag == 1) {
                        mMainFragment.onShareMultipleFile();
                    }

                }
            }
        });

        // menu
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.getMenu().findItem(R.id.action_full_version).setVisible(true);

        initNavigationView(mNavigationView);
        // Returning true marks the tapped item as checked. For items that are not lists,
        // checkShowFragment later moves the check back to the current list.
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                mDrawerLayout.closeDrawers();
                checkShowFragment(menuItem.getItemId());
                return true;
            }
        });

        // The watcher only raises isHomeClick; the lock screen itself is started by the next
        // onResume.
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                isHomeClick = true;
            }

            @Override
            public void onHomeLongPressed() {
                isHomeClick = true;
            }
        });
        // If the watcher cannot start, the exception is logged and home-button detection is simply
        // off.
        try {
            mHomeWatcher.startWatch();
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Example: a stored "MAIN_TAG_INCOMING" selects action_incoming, index INCOMING (2) and
        // the incoming title, then shows that list. No stored tag (first run) shows all calls and
        // does not reopen the drawer.
        SharedPreferences pre = mContext.getSharedPreferences(PreferencesUtils.PREF_NAME,
                MODE_PRIVATE);
        String tag = pre.getString(PREF_KEY_STORE_TAG, null);
        boolean isMenuOpen = pre.getBoolean(PREF_KEY_STORE_MENU_IS_OPEN, false);
        if (tag == null) {
            showLibrary(ALL_CALL, R.id.action_allcall, MAIN_TAG_All_CALL);
        } else {
            if (tag.equals(MAIN_TAG_All_CALL)) {
                mCurrentNavigation = R.id.action_allcall;
                currentFragment = ALL_CALL;
                mySearchView.setMyTitle(getString(R.string.menu_all_call_title));

            } else if (tag.equals(MAIN_TAG_INCOMING)) {
                mCurrentNavigation = R.id.action_incoming;
                currentFragment = INCOMING;
                mySearchView.setMyTitle(getString(R.string.menu_incoming_title));
            } else if (tag.equals(MAIN_TAG_OUT_GOING)) {
                mCurrentNavigation = R.id.action_outgoing;
                currentFragment = OUT_GOING;
                mySearchView.setMyTitle(getString(R.string.menu_outgoing_title));
            } else if (tag.equals(MAIN_TAG_INPORTANT)) {
                mCurrentNavigation = R.id.action_important;
                currentFragment = IMPORTANT;
                mySearchView.setMyTitle(getString(R.string.menu_important_title));
            }

            showLibrary(currentFragment, mCurrentNavigation, tag);

            // The current item is checked once more on the next UI-thread turn, after showLibrary
            // has already checked it once.
            mNavigationView.post(new Runnable() {

                @Override
                public void run() {
                    mNavigationView.getMenu().findItem(mCurrentNavigation).setChecked(true);
                }
            });
            // Reopens the drawer if it was open when onDestroy last saved state.
            if (isMenuOpen) {
                mDrawerLayout.openDrawer(Gravity.START);
            }

        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // This is a context-registered receiver, because screen on and off broadcasts are
        // delivered only to receivers registered at runtime.
        registerReceiver(screenOFFandON, filter);
        // With a passcode enabled, every creation of this screen first brings up the pattern lock.
        if (PreferencesUtils.getPassEnable(this)) {
            Intent intent3 = new Intent(this, PatternUnlockActivity.class);
            intent3.putExtra("action", "passcode_action_confirm");
            intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent3);
        }
        isSubActivityBack = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(updateDataReceiver,
                new IntentFilter(EVENT_RELOAD_DATA));
        // Every ad object is created only when Utils.isShowAds allows it; otherwise
        // mInterstitialAd and nativeAdView stay null.
        if (Utils.isShowAds()) {
            callAds();
            initNativeExit(context);
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(context.getString(R.string.ads_id_full_admod));
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            // set listener to interstitialAd
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mySearchView.showBtnGift(true);
                }
            });
        }

        // Called without an outer check because the method itself does nothing when ads are off.
        checkForLoadOnCreateFullAd();
    }

    /**
     * If the pro package is already installed, future prompts are switched off and nothing is
     * shown. Otherwise a non-cancelable dialog offers three buttons. Cancel stops all future
     * prompts, later only closes the dialog (askUserGetProversion asks again at the next multiple
     * of four), and OK opens the store page.
     */
    private void showDialogBuyAppPro() {
        if (Utils.isAppInstalled(this, "com.coolappoujdid.call.autocallrecorder.pro")) {
            Utils.setAskGetProVersion(this, false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View vDialogBuyApp = inflater.inflate(R.layout.layout_app_pro_dialog, null);

            TextView tvMess = vDialogBuyApp.findViewById(R.id.mess_dialog);
            TextView tvCancel = vDialogBuyApp.findViewById(R.id.btn_cancel_dialog);
            TextView tvLater = vDialogBuyApp.findViewById(R.id.btn_later_dialog);
            TextView tvOk = vDialogBuyApp.findViewById(R.id.btn_ok_dialog);

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.setAskGetProVersion(MainActivity.this, false);
                    dialog.dismiss();
                }
            });
            tvLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.openProAppInStore(MainActivity.this);
                    dialog.dismiss();
                }
            });

            builder.setView(vDialogBuyApp);
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog takes 90% of the screen width; for example, 1080 px gives 972 px.
            // setLayout runs after show(), once the dialog window exists, so that this width is
            // the one used.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            dialog.setCancelable(false);
            dialog.show();
            dialog.getWindow().setLayout(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Holds the last pro dialog; its button listeners read this field at click time to dismiss it.
     */
    Dialog dialog;

    /**
     * Replaces the container's content with a new MainFragment for the given list index. The new
     * fragment takes the current search text so a filter in progress is kept. performClick runs
     * first and hides mLayoutDelShare, so the selection flag passed in here is false.
     * commitAllowingStateLoss lets the swap happen even after state was saved, at the cost of that
     * transaction not being restored.
     */
    public void showLibrary(int currentTag, int idNav, String tag) {
        setCheckNavigation(idNav);
        mBtnCancel.performClick();
        mMainFragment = MainFragment.newInstance(currentTag, mEditSearch.getText().toString(), mLayoutDelShare
                .getVisibility() == View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mMainFragment, tag)
                .commitAllowingStateLoss();
        isChangeFragment = true;
        mCurrentTagFragment = tag;
        mState.clear();
        mState.add(tag);
    }

    public void showPlaylistFragment(int positionInList) {

    }

    /**
     * Besides checking the drawer item, this stores the id in mCurrentNavigation. It looks the
     * NavigationView up again each time.
     */
    public void setCheckNavigation(int idCheck) {
        mCurrentNavigation = idCheck;
        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.getMenu().findItem(idCheck).setChecked(true);
    }

    /**
     * The four list items swap the fragment, the title and the drawer check. Every other item
     * starts an outside action and, 5 ms later, moves the drawer check back to the current list,
     * because the selection listener has just checked the tapped item.
     */
    private void checkShowFragment(int idSelected) {
        switch (idSelected) {
            case R.id.action_allcall:
                mCurrentNavigation = R.id.action_allcall;
                showLibrary(ALL_CALL, mCurrentNavigation, MAIN_TAG_All_CALL);
                currentFragment = ALL_CALL;
                setCheckNavigation(mCurrentNavigation);
                mySearchView.setMyTitle(getString(R.string.menu_all_call_title));

                break;
            case R.id.action_outgoing:
                mCurrentNavigation = R.id.action_outgoing;
                showLibrary(OUT_GOING, mCurrentNavigation, MAIN_TAG_OUT_GOING);
                currentFragment = OUT_GOING;
                setCheckNavigation(mCurrentNavigation);
                mySearchView.setMyTitle(getString(R.string.menu_outgoing_title));
                break;
            case R.id.action_incoming:
                mCurrentNavigation = R.id.action_incoming;
                showLibrary(INCOMING, mCurrentNavigation, MAIN_TAG_INCOMING);
                currentFragment = INCOMING;
                setCheckNavigation(mCurrentNavigation);
                mySearchView.setMyTitle(getString(R.string.menu_incoming_title));
                break;
            case R.id.action_important:
                mCurrentNavigation = R.id.action_important;
                showLibrary(IMPORTANT, mCurrentNavigation, MAIN_TAG_INPORTANT);
                currentFragment = IMPORTANT;
                setCheckNavigation(mCurrentNavigation);
                mySearchView.setMyTitle(getString(R.string.menu_important_title));
                break;
            case R.id.action_rate_us:
                this.mNavigationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCheckNavigation(mCurrentNavigation);
                    }
                }, 5);
                MyViewUtils.rateMe(this);
                break;
            case R.id.action_share:
                this.mNavigationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCheckNavigation(mCurrentNavigation);
                    }
                }, 5);
                MyViewUtils.shareApps(this);
                break;
            case R.id.action_feedback:
                this.mNavigationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCheckNavigation(mCurrentNavigation);
                    }
                }, 5);
                // Opens a feedback mail through AppSelfLib, with the app name in the subject.
                AppSelfLib.sendMailFeedback(this, "feedback@example.com", getResources().getString(R
                        .string.app_name) + " callrecorder2");

                break;
            case R.id.action_more_apps:
                this.mNavigationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCheckNavigation(mCurrentNavigation);
                    }
                }, 5);
                MyViewUtils.moreApps(this);
                break;
            case R.id.action_full_version:
                this.mNavigationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCheckNavigation(mCurrentNavigation);
                    }
                }, 5);
                MyViewUtils.getProVersion(this);
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Replays the tag(s) in mState into the navigation fields and the drawer check without
     * building a new fragment. Because showLibrary leaves at most one tag in mState, the loop runs
     * at most once.
     */
    private void restoreState() {
        isReStoreState = true;
        int size = mState.size();

        for (int i = 0; i < size; i++) {
            String tag = mState.get(i);
            if (tag.equals(MAIN_TAG_All_CALL)) {
                mCurrentNavigation = R.id.action_allcall;
                currentFragment = ALL_CALL;
                isChangeFragment = true;
                mCurrentTagFragment = tag;
                setCheckNavigation(mCurrentNavigation);
            } else if (tag.equals(MAIN_TAG_OUT_GOING)) {
                mCurrentNavigation = R.id.action_outgoing;
                currentFragment = OUT_GOING;
                isChangeFragment = true;
                mCurrentTagFragment = tag;
                setCheckNavigation(mCurrentNavigation);
            } else if (tag.equals(MAIN_TAG_INCOMING)) {
                mCurrentNavigation = R.id.action_incoming;
                currentFragment = INCOMING;
                isChangeFragment = true;
                mCurrentTagFragment = tag;
                setCheckNavigation(mCurrentNavigation);
            } else if (tag.equals(MAIN_TAG_INPORTANT)) {
                mCurrentNavigation = R.id.action_important;
                currentFragment = IMPORTANT;
                isChangeFragment = true;
                mCurrentTagFragment = tag;
                setCheckNavigation(mCurrentNavigation);
            }
        }
    }

    /**
     * Clears focus from the search field and hides the soft keyboard through that field's window
     * token.
     */
    public void hiddenVirtualKeyBoard() {
        if (mEditSearch != null) {
            mEditSearch.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
            mEditSearch.clearFocus();
        }
    }

    /**
     * The receivers are unregistered inside try blocks because unregisterReceiver throws when the
     * receiver was never registered, for example when onCreate returned early. The current list
     * tag and the drawer state are committed synchronously before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        isHomeClick = false;
        cancelTimer();
        if (mHomeWatcher != null) {
            try {
                mHomeWatcher.stopWatch();
            } catch (Exception e) {

            }
        }
        try {
            unregisterReceiver(screenOFFandON);
        } catch (Exception ignored) {

        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateDataReceiver);
        SharedPreferences pre = mContext.getSharedPreferences(PreferencesUtils.PREF_NAME,
                MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.putString(PREF_KEY_STORE_TAG, mCurrentTagFragment);
        boolean isMenuOpen = mDrawerLayout.isDrawerOpen(Gravity.START);
        edit.putBoolean(PREF_KEY_STORE_MENU_IS_OPEN, isMenuOpen);
        edit.commit();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


    }

    /**
     * Set by the exit dialog's Yes button, so that a back press arriving before finish() completes
     * goes straight to the default back handling.
     */
    private boolean isConfirmOkExit = false;

    /**
     * Order of checks: an open drawer is closed first. A confirmed exit goes straight back.
     * Otherwise AppSelfLib may show its rating screen, and showed_rate then makes the next
     * onResume finish this activity. If no rating screen appears, the exit dialog is shown unless
     * "never show again" was stored, in which case back proceeds at once.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if (isConfirmOkExit) {
                isConfirmOkExit = false;
                super.onBackPressed();
            } else {
                if (!AppSelfLib.showRateActivityNewStyleHighScore(this, 3, "support@example.com",
                        this.getResources().getString(R.string.app_name) + " callrec2")) {
                    if (!getSharedPreferences(EXIT_APP_PREF, Context.MODE_PRIVATE).getBoolean(EXIT_APP_SEL, false)) {
                        showExitDialog();
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    showed_rate = true;
                }
            }
        }
    }

    /**
     * Preference file and key behind the exit dialog's "never show again" checkbox, which
     * onBackPressed reads.
     */
    private final String EXIT_APP_PREF = "EXIT_APP_PREF_call_recorder";
    private final String EXIT_APP_SEL = "EXIT_APP_SEL_call_recorder";

    /**
     * Builds the exit confirmation dialog. The native exit ad is inserted only after it has loaded
     * successfully. Each change to the checkbox is saved immediately with apply().
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.msg_exit_app);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);

        LinearLayout ll_ads_container_exit = dialogView.findViewById(R.id
                .ll_ads_container_exit);
        if (nativeAdView != null && isLoadNatvieAdsViewSuccess) {
            AdsUtils.addAdviewToViewGroup(ll_ads_container_exit, nativeAdView);
        }
        //init view
        CheckBox cb_never_show_again = dialogView.findViewById(R.id
                .cb_never_show_again);
        cb_never_show_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = getSharedPreferences(EXIT_APP_PREF, Context
                        .MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(EXIT_APP_SEL, isChecked);
                editor.apply();
            }
        });
        dialog.setView(dialogView);

        dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                isConfirmOkExit = true;
                // finish() runs 150 ms later through reallyQuit, after the dialog has been
                // cancelled.
                reallyQuit();
            }
        });

        dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void reallyQuit() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Set when the rating screen was shown on back; the next onResume sees it and finishes this
     * activity.
     */
    boolean showed_rate = false;

    /**
     * Data is reloaded on every resume. When the pro app is available, recording is turned off
     * here and in a broadcast, and a blocking dialog points to the pro app. Only the first
     * matching lock branch runs. For example, if both the home and screen-on flags are set, the
     * home branch clears both and launches the lock once.
     */
    @Override
    protected void onResume() {
        reloadData();
        if (RecodeUtils.isProVersionAvaiable(this)) {
            PreferencesUtils.setAllowRecord(this, false);
            RecodeUtils.sendBroadCastEnableAllRecording(context, false);
            showDialogOpenProVersion();
        }
        super.onResume();
        isResumed = true;
        if (isReStoreState) {
            isReStoreState = false;
        }
        // The main layout requests focus on every resume.
        RelativeLayout view = findViewById(R.id.layout_main);
        view.requestFocus();

        if (showed_rate) {
            finish();
        } else if (isHomeClick) {
            isHomeClick = false;
            isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent intent3 = new Intent(this, PatternUnlockActivity.class);
                intent3.putExtra("action", "passcode_action_confirm");
                intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent3);
            }

        } else if (isScreenOn) {
            isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent intent3 = new Intent(this, PatternUnlockActivity.class);
                intent3.putExtra("action", "passcode_action_confirm");
                intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent3);
            }
        } else if (!isSubActivityBack) {
            isSubActivityBack = true;
            isScreenOn = false;
            if (PreferencesUtils.getPassEnable(this)) {
                Intent intent3 = new Intent(this, PatternUnlockActivity.class);
                intent3.putExtra("action", "passcode_action_confirm");
                intent3.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent3);
            }
        }

    }

    /**
     * The result is kept only for SEARCH_ACTIVITY with RESULT_OK, and onPostResume clears it
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                mOnActivityResultIntent = data;
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mOnActivityResultIntent != null) {
            mOnActivityResultIntent = null;
        }
    }

    /**
     * Marks the screen as not resumed for the screen receiver, and clears isSubActivityBack so the
     * next onResume can show the lock.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        isSubActivityBack = false;
    }

    /**
     * Requires an internet connection. It loads a medium-rectangle ad for the exit dialog, and
     * isLoadNatvieAdsViewSuccess records whether the latest load succeeded.
     */
    public void initNativeExit(final Context context) {
        if (NetworkUtil.isConnectInternet(this)) {
            nativeAdView = new AdView(this);
            nativeAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            String unit_id = context.getString(R.string.large_native_main_screen);
            nativeAdView.setAdUnitId(unit_id);
            isLoadNatvieAdsViewSuccess = false;
            nativeAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    Log.d("initNativeExit", "onAdFailedToLoad");
                    isLoadNatvieAdsViewSuccess = false;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    isLoadNatvieAdsViewSuccess = true;
                    nativeAdView.setVisibility(View.VISIBLE);
                    nativeAdView.setTag(1);
                }
            });
            nativeAdView.loadAd(AdsUtils.getAdRequest());

        }
    }

    public AdView nativeAdView = null;
    public boolean isLoadNatvieAdsViewSuccess = false;
    /**
     * Called only from the interstitial's onAdClosed, so mInterstitialAd is non-null here.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * True only when the application holds a start-up full ad that has finished loading.
     */
    private boolean fullAdOnCreateIsLoadedSuccess() {
        return myApplication().mOncreateFullAd != null && myApplication().mOncreateFullAd
                .isLoaded();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK opens the pro app and then
     * closes this app's activities through RecodeUtils.
     */
    private void showDialogOpenProVersion() {
        new AlertDialog.Builder(this).setMessage(R.string.msg_pro_version_avaiable)
                .setTitle(getString(R.string.notice))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecodeUtils.openProVersionApp(context);
                        RecodeUtils.killAllActivity(MainActivity.this);
                        dialog.cancel();
                    }
                })
                .setCancelable(false).show();
    }
}
