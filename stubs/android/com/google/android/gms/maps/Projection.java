// Stand-in for Google Maps' com.google.android.gms.maps.Projection: Web-Mercator arithmetic
// between LatLng and view pixels, for a world 256 * 2^zoom pixels wide with the camera target at
// the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double size;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    /**
     * Only target and zoom are used, so the view is always flat and north up, while Google Maps'
     * projection also follows the camera's bearing and tilt.
     */
    Projection(CameraPosition camera, int width, int height) {
        size = 256 * Math.pow(2, camera.zoom);
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) - centerX + width / 2.0),
                (int) Math.round(y(location.latitude) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, x / size * 360 - 180);
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * size;
    }

    private double y(double latitude) {
        // The square Mercator world ends at about 85.0511 degrees.
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }
}
