/*
 * One callback, refresh, that takes nothing and returns nothing for implementers.
 */
package com.drabeza.movilelauncher.interfaces;

public interface Refreshable {
    void refresh();
}
