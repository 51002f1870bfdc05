package com.android2ee.formation.librairies.google.map.utils.direction;

import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;

import java.util.List;

/**
 * Stand-in for android2ee's DCACallBack: receives the directions found.
 */
public interface DCACallBack {
    void onDirectionLoaded(List<GDirection> directions);
}
