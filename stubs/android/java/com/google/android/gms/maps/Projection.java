package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection: Web Mercator around the camera. At zoom z the world is
 * 256 * 2^z pixels wide and the camera's target sits at the view's centre. fromScreen is the
 * inverse of toScreenLocation and turns taps into points.
 */
public final class Projection {
    private final LatLng target;
    private final double scale;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.scale = Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point(
                (int) Math.round((worldX(point.longitude) - worldX(target.longitude)) * scale + width / 2.0),
                (int) Math.round((worldY(point.latitude) - worldY(target.latitude)) * scale + height / 2.0));
    }

    LatLng fromScreen(float x, float y) {
        double wx = worldX(target.longitude) + (x - width / 2.0) / scale;
        double wy = worldY(target.latitude) + (y - height / 2.0) / scale;
        return new LatLng(latitude(wy), wx / 256 * 360 - 180);
    }

    /** Longitude to x in the 256-pixel world of zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    /** Latitude to y in the 256-pixel world of zoom 0 (north at the top). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / 256))));
    }
}
