package com.drabeza.movilelauncher.interfaces;

import java.util.Map;

/**
 * An adapter that gives a fast scroller its sections: the position and offset of each section
 * by its key, and the scale of the whole list.
 */
public interface MetricsProvider {
    float getScale();

    Map<String, Integer> getIntValues();

    Map<String, Float> getFloatValues();

    void setPageIndex(int pageIndex);
}
