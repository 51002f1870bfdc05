package com.android2ee.formation.librairies.google.map.utils.direction.model;

import java.util.List;

/**
 * Stand-in for android2ee's GDirection: one route, as its legs.
 */
public final class GDirection {
    private final List<GDLegs> legsList;

    public GDirection(List<GDLegs> legsList) {
        this.legsList = legsList;
    }

    public List<GDLegs> getLegsList() {
        return legsList;
    }
}
