/*
 * Builds a title-less guide dialog from a layout and applies fonts loaded from app assets to its
 * labels and two input fields. A close button dismisses it, and a check icon flips a boolean
 * stored through PreferenceUtil. setImageCheck draws the icon from that stored value, both when
 * the dialog is built and after each toggle. The constructor flag can take the check row out of
 * the layout. The four font fields are static and reassigned by every construction, so all
 * instances and any outside readers share the most recently loaded faces.
 */
package com.obralix.callrecorder.maker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.callrecorder.R;

public class GuideDialog extends Dialog {
	private ImageView mCheckButton;
	private Context mContext;
	private View.OnClickListener cancelListener;
	private View.OnClickListener checkListener;

	/**
	 * Public and shared by every instance; these stay null until the first GuideDialog is
	 * constructed, and each later construction replaces them with newly loaded faces.
	 */
	public static Typeface	faceMedium;
	public static Typeface	faceLight;
	public static Typeface	faceBold;
	public static Typeface	faceRegular;
	
	public GuideDialog(Context context, boolean isHideCheckButton) {
		super(context);
		faceMedium = Typeface.createFromAsset(context.getAssets(),
                "fonts/sf-ui-text-medium.ttf");
		faceLight = Typeface.createFromAsset(context.getAssets(),
                "fonts/sf-ui-text-light.ttf");
		faceBold = Typeface.createFromAsset(context.getAssets(),
                "fonts/sf-ui-text-bold.ttf");
		faceRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/sf-ui-text-regular.ttf");
		
		// This must come before setContentView, because Android refuses window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background, so only the layout's own background is drawn instead
		// of the default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// inflate the dialog layout
		setContentView(R.layout.dialog_guide_editor);
		
		((TextView) findViewById(R.id.tv_trim)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_middle)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_title_guide)).setTypeface(faceBold);
		((TextView) findViewById(R.id.tv_trim_mes)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_middle_mes)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_guide_move)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_guide_move_2)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_guide_move_3)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_guide_cut)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_guide_cut_2)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_guide_try)).setTypeface(faceRegular);
		((TextView) findViewById(R.id.tv_check_show)).setTypeface(faceRegular);
		((EditText) findViewById(R.id.starttext)).setTypeface(faceRegular);
		((EditText) findViewById(R.id.endtext)).setTypeface(faceRegular);
		
		// mContext has to be assigned before setImageCheck runs at the end of the constructor,
		// since that method reads the preference through it.
		mContext = context;
		cancelListener = new CancelListener();
		checkListener = new CheckListener(mContext);

		((ImageButton) findViewById(R.id.btn_close_guide))
				.setOnClickListener(cancelListener);

		mCheckButton = findViewById(R.id.check_show);
		mCheckButton.setOnClickListener(checkListener);
		// GONE also removes the row's space from the layout, but the button stays wired and
		// setImageCheck still updates its icon.
		if (isHideCheckButton) {
			LinearLayout ln_check = findViewById(R.id.ln_check);
			ln_check.setVisibility(View.GONE);
		}
		setImageCheck();
	}

	/**
	 * The checked icon is shown only when the stored flag is true; a flag that was never written
	 * reads as false, so the box starts unchecked.
	 */
	public void setImageCheck() {
		if (PreferenceUtil.getShowGuide(mContext)) {
			mCheckButton.setImageResource(R.drawable.ic_check_box);
		} else {
			mCheckButton.setImageResource(R.drawable.ic_uncheck_box);
		}
	}

	/**
	 * An inner (non-static) class, so dismiss() closes the enclosing GuideDialog.
	 */
	class CancelListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			dismiss();
		}

	}

	class CheckListener implements android.view.View.OnClickListener {
		private Context context;

		CheckListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// This is a plain inversion: a stored true becomes false, and a stored false or
			// missing value becomes true.
			if (PreferenceUtil.getShowGuide(context)) {
				PreferenceUtil.setShowGuide(context, false);
			} else {
				PreferenceUtil.setShowGuide(context, true);
			}
			// setImageCheck re-reads the value after commit has written it, so the icon always
			// shows what is stored rather than a separate in-memory copy.
			setImageCheck();
		}

	}

}
