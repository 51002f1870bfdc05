package com.android2ee.formation.librairies.google.map.utils.direction.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for android2ee's GDPoint: one point of a path.
 */
public final class GDPoint {
    private final LatLng latLng;

    public GDPoint(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
