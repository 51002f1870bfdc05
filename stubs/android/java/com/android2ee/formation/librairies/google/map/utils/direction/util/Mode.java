package com.android2ee.formation.librairies.google.map.utils.direction.util;

/**
 * Stand-in for android2ee's directions Mode: how the route is travelled.
 */
public enum Mode {
    MODE_DRIVING
}
