// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on the stand-in
// GoogleMap, which finds it under a touch by its position.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final boolean draggable;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker, which passes its list of markers; remove() takes it out. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        markers.add(this);
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        draggable = options.draggable;
        icon = options.icon;
    }

    /** May be called again; a removed marker stays invisible. */
    public void remove() {
        markers.remove(this);
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible && markers.contains(this);
    }

    /** The stand-in's plain map view draws no info window. */
    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        // The icon is kept but never drawn: the fragment's plain view shows no markers, which
        // Google Maps draws on the map.
        this.icon = icon;
    }

    /** Read by GoogleMap: a long press on a draggable marker starts a drag. */
    public boolean isDraggable() {
        return draggable;
    }
}
