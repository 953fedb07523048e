package com.obralix.callrecorder.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * Draws a sound file's frame gains as vertical lines, the kept part in blue and the dropped part
 * in grey (the colour mask follows the editor mode), with the selection edges and a playback line.
 * Positions are pixels at the current zoom level; drags and flings go to the listener.
 */
public class WaveformView extends View {
	public interface WaveformListener {
		void waveformTouchStart(float x);

		void waveformTouchMove(float x);

		void waveformTouchEnd();

		void waveformFling(float x);

		void waveformDraw();
	}

	/** Zoom levels in dp per second of sound. */
	private static final int[] ZOOM_DP_PER_SECOND = { 10, 20, 40, 80, 160 };
	private static final int MASK_MIDDLE = 1;

	private final Paint mKeptPaint = new Paint();
	private final Paint mDroppedPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Paint mPlaybackPaint = new Paint();
	private final GestureDetector mGestureDetector;
	private WaveformListener mListener;
	private CheapSoundFile mSoundFile;
	private double[] mHeights;
	private float mDensity;
	private int mZoomLevel = 1;
	private int mSelectionStart;
	private int mSelectionEnd;
	private int mOffset;
	private int mPlaybackPos = -1;
	private int mColorMask;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mKeptPaint.setColor(Color.parseColor("#1E6FD9"));
		mDroppedPaint.setColor(Color.parseColor("#A0A8B0"));
		mBorderPaint.setColor(Color.parseColor("#2E7D32"));
		mBorderPaint.setStrokeWidth(2 * mDensity);
		mPlaybackPaint.setColor(Color.parseColor("#E65100"));
		mPlaybackPaint.setStrokeWidth(2 * mDensity);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mListener.waveformFling(vx);
				return true;
			}
		});
	}

	public void setListener(WaveformListener listener) {
		mListener = listener;
	}

	public void setSoundFile(CheapSoundFile soundFile) {
		mSoundFile = soundFile;
		mHeights = null;
	}

	public boolean isInitialized() {
		return mHeights != null;
	}

	/** Heights 0..1 per frame: gains scaled between their 5th and 99th percentile. */
	public void recomputeHeights(float density) {
		mDensity = density;
		int n = mSoundFile.getNumFrames();
		int[] sorted = Arrays.copyOf(mSoundFile.getFrameGains(), n);
		Arrays.sort(sorted);
		double low = n == 0 ? 0 : sorted[n / 20], high = n == 0 ? 1 : Math.max(sorted[n * 99 / 100], low + 1);
		mHeights = new double[n];
		for (int i = 0; i < n; i++) {
			mHeights[i] = Math.max(0, Math.min(1, (mSoundFile.getFrameGains()[i] - low) / (high - low)));
		}
		invalidate();
	}

	private double pixelsPerSecond() {
		return ZOOM_DP_PER_SECOND[mZoomLevel] * mDensity;
	}

	private double framesPerSecond() {
		return (double) mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame();
	}

	public int maxPos() {
		return (int) (mSoundFile.getNumFrames() / framesPerSecond() * pixelsPerSecond());
	}

	public int secondsToFrames(double seconds) {
		return (int) (seconds * framesPerSecond() + 0.5);
	}

	public int secondsToPixels(double seconds) {
		return (int) (seconds * pixelsPerSecond() + 0.5);
	}

	public double pixelsToSeconds(int pixels) {
		return pixels / pixelsPerSecond();
	}

	public int millisecsToPixels(int msecs) {
		return (int) (msecs * pixelsPerSecond() / 1000 + 0.5);
	}

	public int pixelsToMillisecs(int pixels) {
		return (int) (pixels * 1000.0 / pixelsPerSecond() + 0.5);
	}

	public void setParameters(int start, int end, int offset) {
		mSelectionStart = start;
		mSelectionEnd = end;
		mOffset = offset;
	}

	public void setPlayback(int pos) {
		mPlaybackPos = pos;
	}

	/** Editor mode: 1 (cut middle) greys the selection, any other mode greys what lies outside it. */
	public void setColorMask(int kind) {
		mColorMask = kind;
		invalidate();
	}

	public int getStart() {
		return mSelectionStart;
	}

	public int getEnd() {
		return mSelectionEnd;
	}

	public int getOffset() {
		return mOffset;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/** Sets the level only: the caller's positions are already in that level's pixels. */
	public void setZoomLevel(int level) {
		mZoomLevel = level;
	}

	public boolean canZoomIn() {
		return mZoomLevel < ZOOM_DP_PER_SECOND.length - 1;
	}

	public boolean canZoomOut() {
		return mZoomLevel > 0;
	}

	public void zoomIn() {
		if (canZoomIn()) zoomTo(mZoomLevel + 1);
	}

	public void zoomOut() {
		if (canZoomOut()) zoomTo(mZoomLevel - 1);
	}

	/**
	 * Rescales the selection, playback and offset, keeping the centre of the view in place as far as
	 * the offset stays between 0 and the point where the view's centre reaches the end of the audio.
	 */
	private void zoomTo(int level) {
		double factor = (double) ZOOM_DP_PER_SECOND[level] / ZOOM_DP_PER_SECOND[mZoomLevel];
		int half = getMeasuredWidth() / 2;
		mZoomLevel = level;
		mSelectionStart = (int) (mSelectionStart * factor);
		mSelectionEnd = (int) (mSelectionEnd * factor);
		if (mPlaybackPos >= 0) mPlaybackPos = (int) (mPlaybackPos * factor);
		mOffset = Math.max(0, Math.min((int) ((mOffset + half) * factor), maxPos()) - half);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mHeights != null) {
			int width = getMeasuredWidth(), height = getMeasuredHeight(), max = maxPos();
			double framesPerPixel = framesPerSecond() / pixelsPerSecond(), center = height / 2.0;
			for (int x = 0; x < width && mOffset + x < max; x++) {
				int pos = mOffset + x, first = (int) (pos * framesPerPixel);
				int last = Math.min(mHeights.length, Math.max(first + 1, (int) ((pos + 1) * framesPerPixel)));
				double h = 0;
				for (int f = first; f < last; f++) h = Math.max(h, mHeights[f]);
				boolean inside = pos >= mSelectionStart && pos < mSelectionEnd;
				float half = (float) (h * (center - 2 * mDensity)) + 1;
				canvas.drawLine(x, (float) center - half, x, (float) center + half, inside != (mColorMask == MASK_MIDDLE) ? mKeptPaint
						: mDroppedPaint);
			}
			canvas.drawLine(mSelectionStart - mOffset, 0, mSelectionStart - mOffset, height, mBorderPaint);
			canvas.drawLine(mSelectionEnd - mOffset, 0, mSelectionEnd - mOffset, height, mBorderPaint);
			if (mPlaybackPos >= 0) canvas.drawLine(mPlaybackPos - mOffset, 0, mPlaybackPos - mOffset, height, mPlaybackPaint);
		}
		mListener.waveformDraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector.onTouchEvent(event)) return true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mListener.waveformTouchStart(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			mListener.waveformTouchMove(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			mListener.waveformTouchEnd();
			break;
		}
		return true;
	}
}
