package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker: keeps what the app gives it. The map that made it passes its
 * marker list and a redraw action, so remove() and position changes show on the map's view.
 */
public final class Marker {
    private final String id;
    private final List<Marker> markers;
    private final Runnable redraw;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;
    private final String title;
    private float rotation;

    public Marker(String id, MarkerOptions options, List<Marker> markers, Runnable redraw) {
        this.id = id;
        this.markers = markers;
        this.redraw = redraw;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.draggable = options.draggable;
        this.title = options.title;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Unlike Google Maps, this and setIcon don't redraw the map view.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        markers.remove(this);
        redraw.run();
    }
}
