package com.drabeza.movilelauncher.interfaces;

import java.util.Map;

/**
 * An adapter that gives a fast scroller its sections: the position and offset of each section
 * by its key, and the height of the whole list.
 */
public interface MetricsProvider {
    float getContentHeight();

    Map<String, Integer> getSectionPositions();

    Map<String, Float> getSectionOffsets();

    void setPageIndex(int pageIndex);
}
