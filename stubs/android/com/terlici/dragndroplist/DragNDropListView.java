// Stand-in for the dragndroplist library's com.terlici.dragndroplist.DragNDropListView: a
// ListView whose rows are dragged by their handler view (the adapter's handler id). A press on
// the handler starts the drag (onItemDrag), the row follows the finger, and the release drops it
// on the row under the finger (onItemDrop with the start and end positions); the adapter then
// shows the new order.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropCursorAdapter adapter;
    private OnItemDragNDropListener listener;
    private View dragged;
    private int start;
    private float startY;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropCursorAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int y = Math.round(ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (adapter != null && getChildCount() > 0) {
                    int position = rowAt(y);
                    View row = getChildAt(position - getFirstVisiblePosition());
                    View handle = row.findViewById(adapter.handler);
                    Rect bounds = new Rect();
                    if (handle != null) {
                        handle.getDrawingRect(bounds);
                        offsetDescendantRectToMyCoords(handle, bounds);
                    }
                    if (bounds.contains(Math.round(ev.getX()), y)) {
                        dragged = row;
                        start = position;
                        startY = ev.getY();
                        if (listener != null)
                            listener.onItemDrag(this, row, position, adapter.getItemId(position));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setTranslationY(ev.getY() - startY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    View row = dragged;
                    dragged = null;
                    row.setTranslationY(0);
                    int end = rowAt(y);
                    long id = adapter.getItemId(start);
                    adapter.move(start, end);
                    if (listener != null)
                        listener.onItemDrop(this, row, start, end, id);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The position of the shown row at height y: the first or last one above or below them. */
    private int rowAt(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom())
                return getFirstVisiblePosition() + i;
        }
        return getFirstVisiblePosition() + getChildCount() - 1;
    }
}
