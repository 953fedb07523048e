/*
 * Relays a handle's touches, focus, keys and redraws to one MarkerListener, which does all the
 * positioning. setListener must be called before any event arrives, since every handler calls the
 * listener without a null check.
 */
package com.obralix.callrecorder.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A focusable selection handle. Drags (in screen x), focus, and left/right/enter keys go to the
 * listener; a held arrow key moves faster the longer it repeats.
 */
public class MarkerView extends ImageView {
	public interface MarkerListener {
		void markerTouchStart(MarkerView marker, float pos);

		void markerTouchMove(MarkerView marker, float pos);

		void markerTouchEnd(MarkerView marker);

		void markerFocus(MarkerView marker);

		void markerLeft(MarkerView marker, int velocity);

		void markerRight(MarkerView marker, int velocity);

		void markerEnter(MarkerView marker);

		void markerKeyUp();

		void markerDraw();
	}

	private MarkerListener mListener;
	private int mKeyRepeats;

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Focusable so the arrow and enter keys reach it.
		setFocusable(true);
	}

	public void setListener(MarkerListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			requestFocus();
			// Focus is requested first, so markerFocus can run before markerTouchStart. Raw x is
			// in screen space and does not shift as the view moves.
			mListener.markerTouchStart(this, event.getRawX());
			break;
		case MotionEvent.ACTION_MOVE:
			mListener.markerTouchMove(this, event.getRawX());
			break;
		case MotionEvent.ACTION_UP:
			mListener.markerTouchEnd(this);
			break;
		}
		// Consuming every event keeps the gesture's move and up events coming to this view.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		if (gainFocus) mListener.markerFocus(this);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mListener.markerDraw();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Integer steps: 1 repeat gives 1, 6 give sqrt(4) = 2, and 16 give sqrt(9) = 3.
		int velocity = (int) Math.sqrt(1 + ++mKeyRepeats / 2);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mListener.markerLeft(this, velocity);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mListener.markerRight(this, velocity);
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			mListener.markerEnter(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key release ends the run and resets the speed to 1.
		mKeyRepeats = 0;
		mListener.markerKeyUp();
		return super.onKeyUp(keyCode, event);
	}
}
