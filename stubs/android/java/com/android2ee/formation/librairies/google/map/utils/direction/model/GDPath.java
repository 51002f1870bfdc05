package com.android2ee.formation.librairies.google.map.utils.direction.model;

import java.util.List;

/**
 * Stand-in for android2ee's GDPath: the points of one stretch of a leg.
 */
public final class GDPath {
    private final List<GDPoint> path;

    public GDPath(List<GDPoint> path) {
        this.path = path;
    }

    public List<GDPoint> getPath() {
        return path;
    }
}
