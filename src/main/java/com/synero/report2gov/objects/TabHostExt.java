/*
 * A TabHost that ignores touch-mode changes entirely, so leaving touch mode no longer moves focus;
 * it is built only through the two-argument constructor used for XML inflation.
 */
package com.synero.report2gov.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * A TabHost whose tab content lives outside its own content view, in fragments.
 */
public class TabHostExt extends TabHost {

    public TabHostExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * TabHost moves focus to the tab strip when touch mode ends, because its own (empty) content
     * view has no focus. The tab fragments' fields keep their focus instead.
     */
    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
    }
}
