/*
 * Told when its page becomes visible and when it is hidden again.
 */
package com.drabeza.movilelauncher.interfaces;

public interface PageListener {
    void onPageShown();

    void onPageHidden();
}
