/*
 * Touch events pass their points to addCellAt, which finds the cell through cellAt and appends it
 * to mCells once. The listener is told when the first cell is added, at each cell, when the finger
 * lifts with cells drawn, and when a non-empty pattern is cleared. onDraw reads the same state,
 * mCells plus mInProgress and the last touch point, to draw dots, bitmaps and connecting lines.
 * The stealth flags can hide the pattern. Every new touch begins with clearPattern, so each stroke
 * makes a new pattern.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Square grid of size x size cells the user draws a pattern on. Each cell is numbered
 * row * size + col, and the pattern string is those numbers in the order they were drawn.
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternDetected();

        void onPatternCleared();

        void onPatternCellAdded();
    }

    private int mSize = 3;
    /**
     * Holds cells in drawing order; addCellAt keeps it free of duplicates.
     */
    private final List<Integer> mCells = new ArrayList<>();
    /**
     * True from DOWN until UP or CANCEL. It picks which stealth flag applies and whether the line
     * to the finger is drawn.
     */
    private boolean mInProgress;
    /**
     * The last touch point, used as the loose end of the line being drawn.
     */
    private float mTouchX, mTouchY;
    private Bitmap mSelectedBitmap;
    private boolean mTactileFeedback, mInStealthMode, mInErrorStealthMode;
    private OnPatternListener mListener;
    private final Paint mCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCellPaint.setColor(0xFF9E9E9E);
        mSelectedPaint.setColor(0xFF1E6FD9);
        mPathPaint.setColor(0xFF1E6FD9);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /** Grid of size x size cells; clears any drawn pattern. */
    public void setSize(int size) {
        mSize = size;
        clearPattern();
    }

    /** Image drawn on selected cells instead of the plain filled circle. */
    public void setSelectedBitmap(int resId) {
        mSelectedBitmap = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    /** Stealth mode hides the pattern while it is being drawn. */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    /** Error stealth mode hides a finished pattern while it is left on screen to be checked. */
    public void setInErrorStealthMode(boolean inErrorStealthMode) {
        mInErrorStealthMode = inErrorStealthMode;
        invalidate();
    }

    /** Called when the view is about to be shown: starts from an empty grid. */
    public void onShow() {
        clearPattern();
    }

    /** The drawn cells in order, "" when nothing is drawn. */
    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : mCells) {
            sb.append(cell);
        }
        return sb.toString();
    }

    public void clearPattern() {
        // onPatternCleared fires only when something was drawn, so clearing an empty grid makes no
        // callback.
        boolean hadCells = !mCells.isEmpty();
        mCells.clear();
        mInProgress = false;
        invalidate();
        if (hadCells && mListener != null) {
            mListener.onPatternCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED side takes the other side's size. A width of exactly 600 with an
        // unspecified height measures as 600 by 600.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = h;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w;
        int side = Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    private float cellSize() {
        // Based on the smaller side: a 600 by 600 view with size 3 gives 200 px cells.
        return Math.min(getWidth(), getHeight()) / (float) mSize;
    }

    private float centerX(int col) {
        // Leftover width is split on both sides to centre the grid. At 700 by 600, cells are 200
        // px, the margin is 50, and column 1 is centred at 50 + 300 = 350.
        return (getWidth() - cellSize() * mSize) / 2 + cellSize() * (col + 0.5f);
    }

    private float centerY(int row) {
        return (getHeight() - cellSize() * mSize) / 2 + cellSize() * (row + 0.5f);
    }

    /** Index of the cell whose circle (with some slack) holds the point, or -1. */
    private int cellAt(float x, float y) {
        // With 200 px cells, the hit radius is 80 against a drawn radius of 60. Points in the gaps
        // between circles hit no cell.
        float radius = cellSize() * 0.4f;
        for (int i = 0; i < mSize * mSize; i++) {
            // i % mSize is the column and i / mSize the row, so with size 3 cell 5 is row 1,
            // column 2.
            float dx = x - centerX(i % mSize), dy = y - centerY(i / mSize);
            if (dx * dx + dy * dy <= radius * radius) return i;
        }
        return -1;
    }

    private void addCellAt(float x, float y) {
        int cell = cellAt(x, y);
        // A cell already drawn adds nothing when the finger crosses it again. Cells lying between
        // two sampled points are not filled in.
        if (cell < 0 || mCells.contains(cell)) return;
        if (mCells.isEmpty() && mListener != null) mListener.onPatternStart();
        mCells.add(cell);
        if (mTactileFeedback) {
            // FLAG_IGNORE_GLOBAL_SETTING gives the feedback even when the system haptic setting is
            // off.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mListener != null) mListener.onPatternCellAdded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always starts from an empty grid, and onPatternCleared fires if an
                // old pattern was showing.
                clearPattern();
                mInProgress = true;
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that did not start with a DOWN in this view are refused.
                if (!mInProgress) return false;
                // Historical points let a fast stroke still pick up every cell it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mInProgress) return false;
                mInProgress = false;
                // A stroke that hit no cell ends without onPatternDetected.
                if (!mCells.isEmpty() && mListener != null) mListener.onPatternDetected();
                break;
            default:
                // Other actions, such as a second pointer, are refused and cause no redraw.
                return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mInStealthMode applies while drawing and mInErrorStealthMode after the finger lifts.
        // With only the first set, the pattern is hidden while drawn and shown once finished.
        boolean hidden = mInProgress ? mInStealthMode : mInErrorStealthMode;
        float radius = cellSize() * 0.3f;
        for (int i = 0; i < mSize * mSize; i++) {
            float cx = centerX(i % mSize), cy = centerY(i / mSize);
            boolean selected = !hidden && mCells.contains(i);
            if (selected && mSelectedBitmap != null) {
                mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
                canvas.drawBitmap(mSelectedBitmap, null, mRect, null);
            } else {
                // Unselected cells are grey dots at half radius; selected cells get the full
                // radius when no bitmap is set.
                canvas.drawCircle(cx, cy, selected ? radius : radius / 2, selected ? mSelectedPaint : mCellPaint);
            }
        }
        if (hidden || mCells.isEmpty()) return;
        for (int i = 1; i < mCells.size(); i++) {
            int a = mCells.get(i - 1), b = mCells.get(i);
            canvas.drawLine(centerX(a % mSize), centerY(a / mSize), centerX(b % mSize), centerY(b / mSize), mPathPaint);
        }
        // The segment from the last cell to the finger is drawn only while the stroke is in
        // progress.
        if (mInProgress) {
            int last = mCells.get(mCells.size() - 1);
            canvas.drawLine(centerX(last % mSize), centerY(last / mSize), mTouchX, mTouchY, mPathPaint);
        }
    }
}
