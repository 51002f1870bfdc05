package com.android2ee.formation.librairies.google.map.utils.direction.model;

import java.util.List;

/**
 * Stand-in for android2ee's GDLegs: a leg's paths, its distance in metres and its duration in
 * seconds.
 */
public final class GDLegs {
    private final List<GDPath> pathsList;
    private final double mDistance;
    private final double mDuration;

    public GDLegs(List<GDPath> pathsList, double distance, double duration) {
        this.pathsList = pathsList;
        this.mDistance = distance;
        this.mDuration = duration;
    }

    public List<GDPath> getPathsList() {
        return pathsList;
    }

    public double getmDistance() {
        return mDistance;
    }

    public double getmDuration() {
        return mDuration;
    }
}
