/*
 * Binds each row of a cursor over activity history records to an inflated v_activity_history_item
 * view. CursorAdapter calls newView only when no recycled view is available, then bindView for
 * every row shown.
 */
package com.synero.report2gov.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.utils.UiUtils;

/**
 * One row per entry of a request's activity history: its type, date and detail. The cursor must
 * provide activity_type, activity_detail and activity_date (epoch ms).
 */
public class ActivityCursorAdapter extends CursorAdapter {

    public ActivityCursorAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.v_activity_history_item, parent, false);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        // getColumnIndex returns -1 for a missing column, so all three columns must be in the
        // cursor's projection. The detail is read first because it also sets its view's visibility
        // below.
        String detail = c.getString(c.getColumnIndex("activity_detail"));
        ((TextView) v.findViewById(R.id.txt_activity_type))
                .setText(c.getString(c.getColumnIndex("activity_type")));
        ((TextView) v.findViewById(R.id.txt_activity_date))
                .setText(UiUtils.formatDateTime(c.getLong(c.getColumnIndex("activity_date"))));
        TextView textDetail = (TextView) v.findViewById(R.id.txt_activity_detail);
        textDetail.setText(detail);
        // A null or empty detail hides the line, so the row shrinks to type and date. The VISIBLE
        // branch matters because a recycled view may arrive hidden.
        textDetail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
    }
}
