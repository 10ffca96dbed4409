/*
 * Builds a horizontal row of text-and-icon views from the added items each time show is called,
 * and displays it in a focusable PopupWindow anchored below the view. Items keep their insertion
 * order, which sets both their order on screen and the position reported to the listener. A click
 * dismisses the popup first and then calls the listener, if one is set. Only one popup from an
 * instance is open at a time, because showing again dismisses the previous one.
 */
package com.am.ui.quickactions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of action items shown in a popup next to an anchor view. Tapping an item closes the popup
 * and reports the item's position and action id to the listener.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;
    /**
     * The popup currently or last shown; null until the first show, and replaced on each show.
     */
    private PopupWindow popup;

    /**
     * The context may be the application's: the popup is built from the anchor's context when
     * shown, and attaches to the anchor's window.
     */
    public QuickAction(Context context) {
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void clearActionItems() {
        actionItems.clear();
    }

    public void addActionItem(ActionItem action) {
        actionItems.add(action);
    }

    /**
     * Shows the items below the anchor, or above it when there is no room below.
     */
    public void show(View anchor) {
        Context context = anchor.getContext();
        // 8 dp converted to pixels for this screen's density and used as every item's padding on
        // all sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < actionItems.size(); i++) {
            // Copied to finals so each click listener keeps its own position and item.
            final int pos = i;
            final ActionItem item = actionItems.get(i);
            TextView view = new TextView(context);
            view.setText(item.title);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setPadding(pad, pad, pad, pad);
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (listener != null) {
                        listener.onItemClick(QuickAction.this, pos, item.actionId);
                    }
                }
            });
            row.addView(view);
        }

        if (popup != null) {
            popup.dismiss();
        }
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background drawable together with outside-touchable lets a tap outside the row
        // dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0xE0303030));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }
}
