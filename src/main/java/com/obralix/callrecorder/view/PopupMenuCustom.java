/*
 * Shows a popup list of text items, each with a leading icon, anchored to a given view. The
 * constructor builds a PopupWindow around a ListView backed by the inner adapter and displays it
 * at once, using a position worked out from the anchor's place on screen. show() can display the
 * same window again as a dropdown under the anchor. Callers get the ListView to handle item clicks
 * and the PopupWindow to dismiss it.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.autocallrecorder.MainActivity;

import java.util.List;

public class PopupMenuCustom {

    private MainActivity mActivity;
    private PopupWindow mPopup;
    private ListView mListView;
    private View mView;

    /**
     * Builds the popup and shows it at once. titles and icons must be the same length because
     * icons are indexed by item position.
     */
    public PopupMenuCustom(final MainActivity activity, View view, final List<String> titles, final List<Integer> icons) {
        this.mActivity = activity;

        mPopup = new PopupWindow(activity);
        // Inflated with no parent, so the custom_popup_menu layout's root must itself be a
        // ListView for this cast to succeed.
        mListView = (ListView) activity.getLayoutInflater().inflate(R.layout.custom_popup_menu, null);

        // getDimension returns pixels as a float, which is truncated to whole pixels for the popup
        // width.
        int popupWidth = (int) this.mActivity.getResources().getDimension(R.dimen.pop_up_width);

        mPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopup.setWidth(popupWidth);
        mPopup.setOutsideTouchable(true);
        mPopup.setFocusable(true);
        // A non-null background lets the popup close on outside touches on older Android versions,
        // where a PopupWindow without a background ignores them.
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        mListView.setAdapter(new PopupMenuAdapter(activity,
                                                  R.layout.custom_popup_menu_item, titles, icons));

        mPopup.setFocusable(true);
        mPopup.setContentView(mListView);

        mView = view;
        final int[] locations = new int[2];
        view.getLocationOnScreen(locations); // in pixels

        int x = locations[0];
        int y = locations[1];

        Rect rect = new Rect();
        view.getLocalVisibleRect(rect);

        // Worked example: an anchor at screen y 200 that is fully visible and 120 px tall gives
        // rect.bottom 120, so y becomes 200 + 120 - 50 = 270 and the popup overlaps the anchor's
        // last 50 px.
        y += rect.bottom - 50;

        mPopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    public static PopupMenuCustom getInstance(MainActivity activity, View view, List<String> titles, List<Integer> icons) {
        return new PopupMenuCustom(activity, view, titles, icons);
    }

    public ListView getListView() {
        return mListView;
    }

    public PopupWindow getPopupWindow() {
        return mPopup;
    }

    public void show() {
        if (mPopup != null) {
            // Offsets are in pixels from the anchor's bottom-left corner: 150 to the right and 50
            // upward.
            mPopup.showAsDropDown(mView, 150, -50);
        }
    }

    /**
     * The adapter keeps its own references to both lists; the item count comes from the titles
     * alone.
     */
    public class PopupMenuAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutResourceId;
        List<String> lstItems;
        List<Integer> lstIconItems;

        public PopupMenuAdapter(Context context, int layoutResourceId, List<String> data, List<Integer> lstIcons) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.lstItems = data;
            this.lstIconItems = lstIcons;
        }

        @Override
        public int getCount() {
            return lstItems.size();
        }

        @Override
        public String getItem(int position) {
            // A position outside the list returns null instead of throwing.
            if (lstItems != null && position >= 0 && position < getCount()) {
                return lstItems.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so the item layout's root must be a TextView for
            // both casts to work.
            TextView view = (TextView) convertView;
            LayoutInflater inflater =
                    LayoutInflater.from(getContext());
            if (convertView == null) {
                view = (TextView) inflater.inflate(layoutResourceId,
                                                   parent, false);
            }

            view.setText(getItem(position));
            // The tag holds the row's position, so click handlers can read the item index from the
            // view.
            view.setTag(position);
            // Padding and icon spacing are raw pixels, not dp, so they look smaller on denser
            // screens.
            view.setPadding(17, 17, 17, 17);
            view.setCompoundDrawablesWithIntrinsicBounds(lstIconItems.get(position), 0, 0, 0);
            view.setCompoundDrawablePadding(20);
            return view;
        }
    }
}
