/*
 * Custom toolbar that inflates my_toolbar_2 with a title, a navigation button, gift, settings,
 * share and delete buttons, and a search field with its own clear button. Every button click goes
 * through the single onClick switch on the view id and is forwarded to an optional
 * ItfMyToolbarListener. Clicks and search text that arrive before setItfMyToolbarListener is
 * called are dropped. Each edit of the search field toggles the clear button and passes the full
 * current text to handleSearch. Clearing empties the field, which runs that same watcher path with
 * an empty query.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;

public class MySearchView extends LinearLayout implements View.OnClickListener {

    private View mViewRoot;
    private TextView tvTitle;
    private LayoutInflater mInflater;

    private ImageButton btnClickDrawer, btnSetting, btnGift, btnShare, btnDel, btnDelSearch;
    private EditText edtSearch;

    private ItfMyToolbarListener mListener;

    public MySearchView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    public MySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    /**
     * Restyles one button: a negative bg such as -1 keeps the existing background and only
     * replaces the image, while any other value loads a new background drawable.
     */
    private void setThemeImgBtn(ImageButton imageButton, int bg, int img){
        if (bg >= 0) {
            // View.setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                imageButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), bg));
            } else {
                imageButton.setBackground(ContextCompat.getDrawable(getContext(), bg));
            }
        }

        // set image for button
        imageButton.setImageResource(img);
    }

    /**
     * These getters expose internal child views so callers can change them or attach more
     * behaviour directly.
     */
    public ImageButton getBtnDelTextSearch() {
        return btnDelSearch;
    }

    public ImageButton getButtonShare() {
        return btnShare;
    }

    public EditText getEdtSearch() {
        return edtSearch;
    }

    /**
     * Public and called from every constructor; the inflater must be set first, because it is used
     * on the first line.
     */
    public void initViews() {
        mViewRoot = mInflater.inflate(R.layout.my_toolbar_2, this, true);
        tvTitle = mViewRoot.findViewById(R.id.title);
        btnShare = mViewRoot.findViewById(R.id.btn_share);
        btnGift = mViewRoot.findViewById(R.id.btn_gift);
        btnGift.setOnClickListener(this);
        btnSetting = mViewRoot.findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        btnShare.setOnClickListener(this);

        btnDel = mViewRoot.findViewById(R.id.btn_del);
        btnDel.setOnClickListener(this);

        btnDelSearch = mViewRoot.findViewById(R.id.btn_del_search);
        btnDelSearch.setOnClickListener(this);

        btnClickDrawer = mViewRoot.findViewById(R.id.btn_nav);
        btnClickDrawer.setOnClickListener(this);

        edtSearch = mViewRoot.findViewById(R.id.edit_search);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text: typing "a" shows it, and
                // deleting back to an empty field hides it.
                btnDelSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (mListener != null) {
                    // Appending "" turns the CharSequence into a String; the whole current text is
                    // sent on every change, not just the edited part.
                    mListener.handleSearch(s + "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nav: {
                if (mListener != null)
                    mListener.onClickBackDrawer();
                break;
            }
            case R.id.btn_gift: {
                if (mListener != null)
                    mListener.onClickBtnGift();
                break;
            }
            case R.id.btn_setting: {
                if (mListener != null)
                    mListener.onClickBtnSettings();
                break;
            }
            case R.id.btn_share: {
                if (mListener != null)
                    mListener.onClickBtnShare();
                break;
            }
            case R.id.btn_del: {
                if (mListener != null)
                    mListener.onClickBtnDel();
                break;
            }
            case R.id.btn_del_search: {
                // Clearing needs no listener call of its own, because setText("") fires
                // onTextChanged, which hides this button and sends handleSearch("").
                edtSearch.setText("");
                break;
            }
        }
    }

    public void setItfMyToolbarListener(ItfMyToolbarListener l) {
        mListener = l;
    }


    public void setMyTitle(String strTitle) {
        tvTitle.setText(strTitle);
    }

    /**
     * Both setThemeBtn methods follow the bg rule of setThemeImgBtn, so passing -1 changes only
     * the icon.
     */
    public void setThemeBtnDel(int bg, int img){
        setThemeImgBtn(btnDel, bg, img);
    }

    public void setThemeBtnShare(int bg, int img){
        setThemeImgBtn(btnShare, bg, img);
    }

    public void showBtnGift(boolean isShow) {
        btnGift.setVisibility(isShow ? VISIBLE : GONE);
    }

    public interface ItfMyToolbarListener {
        void onClickBackDrawer();

        void onClickBtnGift();

        void onClickBtnSettings();

        void onClickBtnShare();

        void onClickBtnDel();

        void handleSearch(String s);
    }
}
