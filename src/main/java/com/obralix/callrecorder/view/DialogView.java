/*
 * A plain RelativeLayout subclass whose three constructors pass their arguments straight to the
 * superclass, and whose key dispatch defers to the default RelativeLayout handling, so it lays out
 * and handles keys exactly like its parent wherever it is inflated.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class DialogView extends RelativeLayout {
    public DialogView(Context context) {
        super(context);
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean executeKeyEvent(KeyEvent event) {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
