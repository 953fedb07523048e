/*
 * Links a drag handle to a RecyclerView in two directions. When the list scrolls, the scroll
 * listener places the handle at the same fraction of this view's height. When the handle is
 * dragged, each touch point moves the handle and jumps the list to the matching item; it can also
 * fill the bubble from the SectionIndexer. The mDragging flag is the state the two paths share:
 * while it is set, list scrolls leave the handle under the finger. setRecyclerView must be called
 * before a drag can scroll anything.
 */
package com.obralix.callrecorder.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical drag handle beside a RecyclerView. Dragging it scrolls the list to the same proportion
 * and, when enabled, shows a bubble with the section of the item reached.
 */
public class FastScroller extends LinearLayout {
    private static final int HANDLE_COLOR = 0xFF9E9E9E;
    /**
     * Used both for the handle while it is held and for the bubble's background.
     */
    private static final int HANDLE_DRAG_COLOR = 0xFF1976D2;

    /**
     * An empty string keeps the bubble hidden for that position.
     */
    public interface SectionIndexer {
        String getSectionForPosition(int position);
    }

    private final TextView mBubble;
    private final View mHandle;
    private RecyclerView mRecyclerView;
    private SectionIndexer mSectionIndexer;
    private boolean mShowBubble;
    /**
     * Set from a DOWN on the handle until UP or CANCEL.
     */
    private boolean mDragging;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrollable distance; offset divided by it gives 0..1. For example, range 1000,
            // offset 250 and a view 800 px high put the handle's centre at y 200.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            // Hiding the handle when the list fits also makes ACTION_DOWN refuse every touch.
            mHandle.setVisibility(range > 0 ? VISIBLE : INVISIBLE);
            if (!mDragging && range > 0) {
                setHandlePosition(getHeight() * recyclerView.computeVerticalScrollOffset() / (float) range);
            }
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        mBubble = new TextView(context);
        mBubble.setGravity(Gravity.CENTER);
        mBubble.setTextSize(24);
        mBubble.setTextColor(Color.WHITE);
        mBubble.setBackgroundColor(HANDLE_DRAG_COLOR);
        mBubble.setVisibility(INVISIBLE);
        // Added first, so in the horizontal layout the bubble sits to the left of the handle.
        addView(mBubble, new LayoutParams((int) (56 * density), (int) (56 * density)));
        mHandle = new View(context);
        mHandle.setBackgroundColor(HANDLE_COLOR);
        mHandle.setVisibility(INVISIBLE);
        addView(mHandle, new LayoutParams((int) (8 * density), (int) (48 * density)));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaching from the previous list keeps one scroller from following two lists.
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(mScrollListener);
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
    }

    public void setShowBubble(boolean showBubble) {
        mShowBubble = showBubble;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the visible handle's column starts a drag; the bubble area lets it through.
                if (mHandle.getVisibility() != VISIBLE || event.getX() < mHandle.getX()) {
                    return false;
                }
                mDragging = true;
                mHandle.setBackgroundColor(HANDLE_DRAG_COLOR);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Later MOVE events arrive only because DOWN returned true, so they always belong
                // to a drag on the handle.
                setHandlePosition(event.getY());
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mHandle.setBackgroundColor(HANDLE_COLOR);
                mBubble.setVisibility(INVISIBLE);
                return true;
        }
        // Other actions go to LinearLayout's default handling.
        return super.onTouchEvent(event);
    }

    private void scrollTo(float y) {
        RecyclerView.Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        // Maps y to an item by proportion, then clamps. With an 800 px view and 50 items, y 400
        // gives 25, y 800 gives 50 and is clamped to 49, and a negative y gives 0.
        int position = Math.max(0, Math.min(count - 1, (int) (y / getHeight() * count)));
        mRecyclerView.scrollToPosition(position);
        String section = mSectionIndexer == null ? "" : mSectionIndexer.getSectionForPosition(position);
        mBubble.setText(section);
        // The bubble shows only when enabled and the section is not empty.
        mBubble.setVisibility(mShowBubble && section.length() > 0 ? VISIBLE : INVISIBLE);
    }

    private void setHandlePosition(float y) {
        int height = getHeight();
        // The handle is centred on y and the bubble's bottom edge sits at y; both are clamped
        // inside the view. With a 96 px handle, y 10 gives 10 - 48, so the handle is clamped to 0.
        mHandle.setY(Math.max(0, Math.min(height - mHandle.getHeight(), y - mHandle.getHeight() / 2f)));
        mBubble.setY(Math.max(0, Math.min(height - mBubble.getHeight(), y - mBubble.getHeight())));
    }
}
