/*
 * A ViewPager whose swiping can be switched off. While paging is disabled it neither handles nor
 * intercepts touches, so the page stays put and child views still receive the events.
 */
package com.synero.report2gov.objects;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AttachmentViewPager extends ViewPager {

    private boolean isPagingEnabled;

    public AttachmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts enabled, so it behaves like a plain ViewPager until setPagingEnabled(false) is
        // called.
        this.isPagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);

    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }
}
