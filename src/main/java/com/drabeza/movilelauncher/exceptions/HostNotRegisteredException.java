/*
 * Checked exception whose message is fixed: the host activity is not registered yet.
 */
package com.drabeza.movilelauncher.exceptions;

public class HostNotRegisteredException extends Exception {

    @Override
    public String getMessage() {
        return "Host activity not yet registered";
    }
}
