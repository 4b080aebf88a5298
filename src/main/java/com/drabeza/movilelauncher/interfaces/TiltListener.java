package com.drabeza.movilelauncher.interfaces;

/**
 * Receives the device tilt from ScrollDispatcher.
 */
public interface TiltListener {
    /**
     * @param posX tilt position, from -1 (tilted fully one way) to 1 (fully the other way)
     * @param velX change of the position per second
     */
    void onTilt(float posX, float velX);
}
