package com.drabeza.movilelauncher.interfaces;

/**
 * Told by an overlay fragment when its background animation has run, so the desktop under it can
 * settle.
 */
public interface ScrollListener {
    void onScrollStarted();

    void onScrollEnded();
}
