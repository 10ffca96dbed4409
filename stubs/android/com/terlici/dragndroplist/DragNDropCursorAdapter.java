// Stand-in for the dragndroplist library's com.terlici.dragndroplist.DragNDropCursorAdapter: a
// SimpleCursorAdapter whose rows DragNDropListView drags by the handler view, and which keeps
// the order of the rows after each drop without querying the cursor again.
package com.terlici.dragndroplist;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DragNDropCursorAdapter extends SimpleCursorAdapter {

    final int handler;
    /** The cursor row shown at each list position. */
    private final List<Integer> order = new ArrayList<Integer>();

    public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int handler) {
        super(context, layout, cursor, from, to, 0);
        this.handler = handler;
    }

    /** Moves the row at start to end; the rows between shift by one. */
    void move(int start, int end) {
        List<Integer> rows = order();
        rows.add(end, rows.remove(start));
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(row(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(row(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(row(position), convertView, parent);
    }

    private int row(int position) {
        return order().get(position);
    }

    /** A cursor of another size (a new one) starts again in the cursor's order. */
    private List<Integer> order() {
        if (order.size() != getCount()) {
            order.clear();
            for (int i = 0; i < getCount(); i++)
                order.add(i);
        }
        return order;
    }
}
