/*
 * Toolbar whose title scrolls as a marquee instead of being cut off. After each setTitle, it
 * reaches the support Toolbar's private title TextView by reflection once that view exists. It
 * switches that TextView to endless marquee scrolling and marks it selected, because a marquee
 * only animates while its view is selected.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class MarqueeToolbar extends Toolbar
{
    /**
     * Title TextView obtained by reflection; it stays null until a reflection attempt succeeds.
     */
    TextView title;
    /**
     * Becomes true after the first successful reflection, so later setTitle calls skip the lookup.
     */
    boolean reflected = false;

    public MarqueeToolbar(Context context)
    {
        super(context);
    }

    public MarqueeToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MarqueeToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private boolean reflectTitle()
    {
        try
        {
            // The lookup depends on the support Toolbar's private field name; if it is missing,
            // the exception is caught and false is returned, so the next setTitle tries again.
            Field f = Toolbar.class.getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            title = (TextView) f.get(this);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 keeps the marquee scrolling indefinitely.
            title.setMarqueeRepeatLimit(-1);
            return true;

        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            // Covers the field still being null, for example before any title has been set, so the
            // setEllipsize call fails here instead of crashing.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A TextView marquee only runs while the view is selected; the null check makes this a no-op
     * until reflection has found the title.
     */
    public void selectTitle()
    {
        if (title != null)
        {
            title.setSelected(true);
        }
    }



    @Override
    public void setTitle(int resId)
    {
        // super.setTitle creates the title view, so the reflection follows it; it is retried on
        // every setTitle until it succeeds.
        super.setTitle(resId);
        if (!reflected)
            reflected = reflectTitle();
        selectTitle();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (!reflected)
            reflected = reflectTitle();
        selectTitle();
    }

}
