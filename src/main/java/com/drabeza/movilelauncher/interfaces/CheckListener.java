package com.drabeza.movilelauncher.interfaces;

/**
 * Receives a yes/no outcome, such as whether an ad's store page was opened.
 */
public interface CheckListener {
    void setChecked(boolean checked);
}
