package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: a copy of the options' points at the time it was added,
 * with their width and colour; remove() takes it off the map that made it.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;
    private final List<Polyline> polylines;
    private final Runnable redraw;

    public Polyline(PolylineOptions options, List<Polyline> polylines, Runnable redraw) {
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.zIndex = options.zIndex;
        this.polylines = polylines;
        this.redraw = redraw;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        polylines.remove(this);
        redraw.run();
    }
}
