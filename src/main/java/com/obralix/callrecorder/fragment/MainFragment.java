/*
 * Shows one tab of recordings in a RecyclerView backed by a MainAdapter, with a FastScroller bound
 * to it and an empty view owned by the host MainActivity. Position, search text and checkbox state
 * arrive as arguments from newInstance, are read in onCreate and applied in onCreateView. A static
 * Handler, replaced by each new instance in onCreate, lets sendMessage(0) reach the latest
 * fragment and reload the adapter. Each resume after the first runs a LoadDataBaseTask. The
 * options menu calls the adapter's multi-select delete and share, and switches the visible items
 * between multi-select and normal mode.
 */
package com.obralix.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.adapter.MainAdapter;
import com.obralix.callrecorder.asynctask.LoadDataBaseTask;
import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.SettingActivity;
import com.obralix.callrecorder.utils.FastScroller;
import com.obralix.callrecorder.view.EmptyView;

@SuppressLint("NewApi")
public class MainFragment extends Fragment {

    public static final String ARG_POSITION = "PARAM_1";
    public static final String ARG_TEXT_SEARCH = "PARAM_2";
    public static final String ARG_SHOW_CHECK_BOX = "PARAM_3";
    private static final String TAB_TYPE = "tab_type";
    /**
     * Shared by all instances but holds only the handler of the fragment created most recently, so
     * sendMessage reaches that one only.
     */
    private static Handler mHandler;

    public MainAdapter mAdapter;
    private MainActivity mActivity;

    private boolean mShowScrollerBubble = true;

    private FastScroller mFastScroller;

    private View mRootView;

    private RecyclerView mRecyclerView;

    private String mTextSearch;
    private int mPosition = 0;
    private boolean isShowCheckBox = false;

    boolean isReload = false;
    Menu mMenu;
    private boolean mIsDestroyed;

    private static int oldTab = 0;

    /**
     * Tab identity passed to MainAdapter. onCreate copies it from the position argument.
     */
    private int tabType;

    /**
     * Arguments go into a Bundle so they survive recreation by the framework. onCreate reads them
     * back.
     */
    public static MainFragment newInstance(int position, String textSearch, boolean isShowCheckBox) {
        MainFragment mainFragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_TEXT_SEARCH, textSearch);
        args.putBoolean(ARG_SHOW_CHECK_BOX, isShowCheckBox);
        mainFragment.setArguments(args);
        return mainFragment;
    }

    private void showToast(String mess) {
        Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
    }

    /**
     * The fragment must be attached to a MainActivity. Another host makes the cast throw.
     */
    public EmptyView getEmptyView() {
        return ((MainActivity) getContext()).getEmptyView();
    }

    public int getFragmentPos() {
        return mPosition;
    }

    /**
     * Valid only after onCreateView has created the adapter.
     */
    public boolean isEmptyList() {
        return mAdapter.getItemCount() == 0;
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread running onCreate.
     */
    class MainHandler extends Handler {
        public MainHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // The static handler can outlive this fragment, so messages that arrive after
            // onDestroy are dropped.
            if (!mIsDestroyed) {
                switch (msg.what) {
                    // data loading finished
                    case 0:
                        if (mAdapter != null) {
                            mAdapter.reloadData();
                        }
                        showEmptyViewIfEmpty();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Static so that callers need no fragment reference. It does nothing until some instance has
     * run onCreate.
     */
    public static void sendMessage(int what) {
        if (mHandler != null) {
            Message msg = Message.obtain(null, what);
            mHandler.sendMessage(msg);
        }
    }

    private boolean isBtnBackShow = false;

    public void showCheckBox(boolean isShow) {
        // Stored so that onCreateView can apply it again when the adapter does not exist yet.
        isShowCheckBox = isShow;
        if (mAdapter != null) {
            mAdapter.showCheckbox(isShowCheckBox);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
            mTextSearch = getArguments().getString(ARG_TEXT_SEARCH);
            isShowCheckBox = getArguments().getBoolean(ARG_SHOW_CHECK_BOX);
        }
        isReload = false;
        mIsDestroyed = false;

        tabType = mPosition;

        setHasOptionsMenu(true);
        // Each new instance takes over the static handler from any earlier one.
        mHandler = new MainHandler();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so that onOptionsItemSelected can toggle item visibility. It stays null until the
        // menu is created.
        mMenu = menu;
    }

    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns the same root view when the view is recreated, which keeps the existing adapter
        // and list.
        if (mRootView != null) {
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_main, container, false);

        mRecyclerView = mRootView.findViewById(R.id.list_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter, its listeners and the scroller are set up only once. Later passes reuse
        // mFastScroller from the first one.
        if (mAdapter == null) {
            mAdapter = new MainAdapter(mActivity, tabType);
            mAdapter.setOnDataChangeListener(adapterOnChangeData);
            mAdapter.setOnChangeModeListener(adapterOnChangeMode);
            mRecyclerView.setAdapter(mAdapter);
            mFastScroller = mRootView.findViewById(R.id.fastscroller);
            mFastScroller.setShowBubble(mShowScrollerBubble);
        } else {
            mRecyclerView.setAdapter(mAdapter);
        }


        // Applies the search text and checkbox state from the arguments after the adapter exists,
        // since both calls do nothing without it.
        if (mTextSearch != null)
            searchLocal(mTextSearch);
        if (isShowCheckBox)
            showCheckBox(isShowCheckBox);

        // The scroller is bound after the adapter is attached, and the adapter also acts as its
        // section indexer.
        mFastScroller.setRecyclerView(mRecyclerView);
        mFastScroller.setSectionIndexer(mAdapter);


        return mRootView;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Leaves multi-select mode, then checks the mode. If still in delete mode it shows the
            // share, delete and select-all actions, otherwise it restores settings and search and
            // the app title.
            case android.R.id.home:
                mAdapter.exitDeleteMultiFileMode();
                if (mAdapter.isInDeleteMultiFileMode()) {
                    mMenu.findItem(R.id.setting).setVisible(false);
                    mMenu.findItem(R.id.search).setVisible(false);
                    mMenu.findItem(R.id.back).setVisible(false);
                    mMenu.findItem(R.id.share).setVisible(true);
                    mMenu.findItem(R.id.delete).setVisible(true);
                    mMenu.findItem(R.id.select_all).setVisible(true);
                    mActivity.getSupportActionBar().setTitle(getString(R.string.button_select));
                } else {
                    mActivity.getSupportActionBar().setTitle(getString(R.string.app_name));
                    mMenu.findItem(R.id.setting).setVisible(true);
                    mMenu.findItem(R.id.search).setVisible(true);
                    mMenu.findItem(R.id.back).setVisible(false);
                    mMenu.findItem(R.id.share).setVisible(false);
                    mMenu.findItem(R.id.delete).setVisible(false);
                    mMenu.findItem(R.id.select_all).setVisible(false);
                }
                break;
            // Does the same as the home button.
            case R.id.back:
                mAdapter.exitDeleteMultiFileMode();
                if (mAdapter.isInDeleteMultiFileMode()) {
                    mMenu.findItem(R.id.setting).setVisible(false);
                    mMenu.findItem(R.id.search).setVisible(false);
                    mMenu.findItem(R.id.back).setVisible(false);
                    mMenu.findItem(R.id.share).setVisible(true);
                    mMenu.findItem(R.id.delete).setVisible(true);
                    mMenu.findItem(R.id.select_all).setVisible(true);
                    mActivity.getSupportActionBar().setTitle(getString(R.string.button_select));
                } else {
                    mActivity.getSupportActionBar().setTitle(getString(R.string.app_name));
                    mMenu.findItem(R.id.setting).setVisible(true);
                    mMenu.findItem(R.id.search).setVisible(true);
                    mMenu.findItem(R.id.back).setVisible(false);
                    mMenu.findItem(R.id.share).setVisible(false);
                    mMenu.findItem(R.id.delete).setVisible(false);
                    mMenu.findItem(R.id.select_all).setVisible(false);
                }
                break;
            case R.id.delete:
                mAdapter.deleteMultiFile();
                break;
            case R.id.setting:
                Intent i2 = new Intent(getActivity(), SettingActivity.class);
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i2);
                break;
            case R.id.share:
                mAdapter.shareMultiFile();
                break;
        }
        // Every item is also passed to super, and its result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    public void onDeleteMultipleFile() {
        mAdapter.deleteMultiFile();
    }

    public void onShareMultipleFile() {
        mAdapter.shareMultiFile();
    }

    @Override
    public void onDestroy() {
        // Set before super so that the handler ignores messages during teardown.
        mIsDestroyed = true;
        super.onDestroy();

    }

    public void searchLocal(String text) {
        if (mAdapter != null) {
            mAdapter.onSearchContact(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isReload is set only at the end of the first onResume, so the first resume skips the
        // reload and later ones reload from the database.
        if ((mAdapter != null) && isReload) {
            new LoadDataBaseTask(mActivity).execute();
        }
        showAdsEmptyViewIfExist();
        isReload = true;


    }

    public void showAdsEmptyViewIfExist() {
        // Shows the banner only when the empty view is already visible.
        if (getEmptyView() != null && getEmptyView().getVisibility() == View.VISIBLE) {
            // show ads
            getEmptyView().showBannerAdsIfExist(true);
        }
    }

    public void showEmptyViewIfEmpty() {
        // Needs mAdapter. An empty list shows the empty view and its banner, and any other list
        // hides it.
        if (mAdapter.getItemCount() == 0) {
            // Show Empty View
            getEmptyView().setVisibility(View.VISIBLE);

            getEmptyView().showBannerAdsIfExist(true);


        } else {
            // Hide Empty View
            getEmptyView().setVisibility(View.GONE);
        }
    }

    /**
     * The adapter calls this after its data changes, so the empty view stays in step with the item
     * count.
     */
    private MainAdapter.DataChangeListener adapterOnChangeData = new MainAdapter.DataChangeListener() {

        @Override
        public void onDataChange() {

            showEmptyViewIfEmpty();

        }
    };

    /**
     * Registered with the adapter but does nothing when the mode changes.
     */
    MainAdapter.OnChangeModeListener adapterOnChangeMode = new MainAdapter.OnChangeModeListener() {

        @Override
        public void onChangeMode(boolean isMultipleOn) {
        }
    };

}
