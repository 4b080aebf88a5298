/*
 * Tracking stub: construction, track and flush all do nothing.
 */
package com.drabeza.movilelauncher.util2;

/**
 * Tracker that does nothing.
 */
public class Tracker {
    public Tracker(String name) {

    }
    public void track(String name) {

    }
    public void flush() {

    }
}
