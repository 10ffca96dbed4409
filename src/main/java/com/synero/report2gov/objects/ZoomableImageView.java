/*
 * Keeps the drawn image in a Matrix. resetZoom fits the image centred in the view, pinch gestures
 * scale it about the fingers' focus, and one-finger drags translate it while zoomed. After each
 * change, keepInView corrects the matrix so the image leaves no gap at an edge it overflows and
 * stays centred on an axis where it is smaller. zoom holds the scale relative to the fitted image,
 * kept between 1 and MAX_ZOOM. The parent hears zoomedIn on every zooming step, and zoomedOut when
 * the image returns to fit.
 */
package com.synero.report2gov.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.synero.report2gov.view.AttachmentItemFragment;

/**
 * An image view that fits its image, zooms it with a pinch (up to MAX_ZOOM times the fitted size)
 * and pans it by dragging while zoomed. It tells the parent fragment zoomedIn() when the image
 * grows past the fitted size and zoomedOut() when it is back to it.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private AttachmentItemFragment parent;
    // Scale relative to the fitted image; 1 is fitted.
    private float zoom = 1f;
    /**
     * NaN means no drag is in progress; a move pans only after a down has set a real position.
     */
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setParent(AttachmentItemFragment parent) {
        this.parent = parent;
    }

    /**
     * Fits the image to the view again. The parent is not told; its own zoomOut() does that.
     */
    public void resetZoom() {
        zoom = 1f;
        Drawable d = getDrawable();
        // Before layout the width and height are 0 and nothing can be fitted; onSizeChanged fits
        // the image once they are known, and zoom is reset either way.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Scales uniformly and centres: a 2000x1000 image in a 1000x1000 view becomes 1000x500
        // with its top at 250.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by ImageView's constructor, before this class's fields are set.
        if (matrix != null) {
            fitAndNotify();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitAndNotify();
    }

    private void fitAndNotify() {
        // Read before resetZoom sets zoom back to 1, so the parent is told only when the image
        // really was zoomed.
        boolean wasZoomed = zoom > 1f;
        resetZoom();
        if (wasZoomed && parent != null) {
            parent.zoomedOut();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning at fit size or during a pinch; the last position is still updated so
                // the next pan step starts from here.
                if (!Float.isNaN(lastX) && zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                // A finger went down or up: the first pointer may have changed, so the next move
                // starts a new drag rather than jumping.
                lastX = Float.NaN;
                lastY = Float.NaN;
                break;
        }
        return true;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise leaves no
     * gap between its edges and the view's.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // Smaller than the view, so centre it: a 600-wide image starting at 50 in a 1000-wide
            // view shifts by (1000 - 600) / 2 - 50 = 150, to span 200 to 800.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return getDrawable() != null;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Clamped to 1..MAX_ZOOM: at zoom 3, a factor of 2 asks for 6 and gets 4.
            float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            if (newZoom == 1f) {
                resetZoom();
                if (parent != null) {
                    parent.zoomedOut();
                }
            } else {
                // Scales by the ratio to the old zoom, because the matrix already holds the old
                // zoom: going from 2 to 3 scales by 1.5 about the focus.
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                keepInView();
                if (parent != null) {
                    parent.zoomedIn();
                }
            }
            return true;
        }
    }
}
