// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Play services, which draws
// the map, can't be had here). It keeps the map type, the camera, the markers and the listeners,
// and calls them from touches on SupportMapFragment's plain view: a tap clicks the marker within
// 24dp (else the map), a long press on a draggable marker drags it with the finger (else
// long-clicks the map), a scroll pans the camera. Camera moves are immediate; a callback's
// onFinish is posted to the main looper, and a move before it runs cancels it.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private int mapType = MAP_TYPE_NORMAL;
    private CancelableCallback pending;
    private View view;
    private Marker dragged;
    private OnMapLongClickListener onMapLongClick;
    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;
    private OnMarkerDragListener onMarkerDrag;

    private final Runnable finish = new Runnable() {
        public void run() {
            CancelableCallback callback = pending;
            pending = null;
            callback.onFinish();
        }
    };

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        if (pending != null) {
            handler.removeCallbacks(finish);
            CancelableCallback cancelled = pending;
            pending = null;
            cancelled.onCancel();
        }
        camera = update.position;
        if (callback != null) {
            pending = callback;
            handler.post(finish);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markers)) {
            marker.remove();
        }
    }

    public void setMapType(int type) {
        // The type is only stored: the plain view looks the same for every type, while Google Maps
        // switches its tiles.
        mapType = type;
    }

    public Projection getProjection() {
        return view == null ? new Projection(camera, 0, 0)
                : new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDrag = listener;
    }

    /** Called by SupportMapFragment with the view it shows: its touches reach the listeners. */
    void attach(View mapView) {
        view = mapView;
        final GestureDetector detector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        Marker marker = markerAt(e);
                        if (marker != null) {
                            // When the listener is absent or returns false, Google Maps also moves
                            // the camera to the marker; here only the empty showInfoWindow runs.
                            if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker))
                                marker.showInfoWindow();
                        } else if (onMapClick != null) {
                            onMapClick.onMapClick(at(e));
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        Marker marker = markerAt(e);
                        if (marker != null && marker.isDraggable()) {
                            dragged = marker;
                            if (onMarkerDrag != null)
                                onMarkerDrag.onMarkerDragStart(marker);
                        } else if (onMapLongClick != null) {
                            onMapLongClick.onMapLongClick(at(e));
                        }
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        // Scrolling is the only gesture that moves this map: there is no fling,
                        // pinch zoom or double-tap zoom, which Google Maps has, the zooms under
                        // its zoom-gestures setting.
                        if (uiSettings.scrollGestures) {
                            LatLng target = getProjection().fromScreenLocation(new Point(
                                    Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy)));
                            animateCamera(CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition.Builder().target(target).zoom(camera.zoom).build()));
                        }
                        return true;
                    }
                });
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                detector.onTouchEvent(e);
                int action = e.getActionMasked();
                if (dragged != null && action != MotionEvent.ACTION_DOWN) {
                    Marker marker = dragged;
                    marker.setPosition(at(e));
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        dragged = null;
                        if (onMarkerDrag != null)
                            onMarkerDrag.onMarkerDragEnd(marker);
                    } else if (onMarkerDrag != null) {
                        onMarkerDrag.onMarkerDrag(marker);
                    }
                }
                return true;
            }
        });
    }

    private LatLng at(MotionEvent e) {
        return getProjection().fromScreenLocation(new Point(Math.round(e.getX()), Math.round(e.getY())));
    }

    /** The nearest visible marker within 24dp of the touch, or null. */
    private Marker markerAt(MotionEvent e) {
        Projection projection = getProjection();
        double best = 24 * view.getResources().getDisplayMetrics().density;
        Marker found = null;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(p.x - e.getX(), p.y - e.getY());
            if (marker.isVisible() && distance <= best) {
                best = distance;
                found = marker;
            }
        }
        return found;
    }
}
