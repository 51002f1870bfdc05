/*
 * Holds the origin and destination a Builder was given; the mode defaults to driving.
 */
package com.android2ee.formation.librairies.google.map.utils.direction.util;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for android2ee's GDirectionData: the origin, destination and mode of a directions
 * request.
 */
public final class GDirectionData {
    private final LatLng start;
    private final LatLng end;
    private final Mode mode;

    private GDirectionData(Builder builder) {
        start = builder.start;
        end = builder.end;
        mode = builder.mode;
    }

    public LatLng getStart() {
        return start;
    }

    public LatLng getEnd() {
        return end;
    }

    public static final class Builder {
        private final LatLng start;
        private final LatLng end;
        private Mode mode = Mode.MODE_DRIVING;

        public Builder(LatLng start, LatLng end) {
            this.start = start;
            this.end = end;
        }

        public Builder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public GDirectionData build() {
            return new GDirectionData(this);
        }
    }
}
