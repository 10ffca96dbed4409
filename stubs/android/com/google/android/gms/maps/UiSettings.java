// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings. The stand-in map has no
// zoom buttons, compass or rotation; it pans by a finger's scroll while scroll gestures are on.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean zoomControls = true;
    boolean rotateGestures = true;
    boolean compass = true;
    boolean scrollGestures = true;
    boolean zoomGestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
