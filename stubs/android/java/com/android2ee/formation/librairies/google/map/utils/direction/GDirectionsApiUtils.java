package com.android2ee.formation.librairies.google.map.utils.direction;

import android.os.Handler;
import android.os.Looper;

import com.android2ee.formation.librairies.google.map.utils.direction.model.GDLegs;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPath;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDPoint;
import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;
import com.android2ee.formation.librairies.google.map.utils.direction.util.GDirectionData;
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for android2ee's GDirectionsApiUtils, which asked Google's directions server. Here the
 * answer is one direction of one leg going straight from the origin to the destination: its
 * distance is the great-circle distance in metres and its duration that distance at a fixed city
 * driving speed, in seconds. It arrives on the main thread, as the library's did.
 */
public final class GDirectionsApiUtils {
    /** 30 km/h in metres per second. */
    private static final double CITY_SPEED = 30 * 1000 / 3600.0;

    private GDirectionsApiUtils() {
    }

    public static void getDirection(final DCACallBack callback, GDirectionData data) {
        double distance = SphericalUtil.computeDistanceBetween(data.getStart(), data.getEnd());
        GDPath path = new GDPath(Arrays.asList(new GDPoint(data.getStart()), new GDPoint(data.getEnd())));
        // A straight 1000 m gives 120 s at this fixed speed, while the library's times came from
        // the server's route.
        GDLegs leg = new GDLegs(Collections.singletonList(path), distance, distance / CITY_SPEED);
        final List<GDirection> directions = Collections.singletonList(new GDirection(Collections.singletonList(leg)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDirectionLoaded(directions);
            }
        });
    }
}
