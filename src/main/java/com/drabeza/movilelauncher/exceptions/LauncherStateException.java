/*
 * Unchecked exception that only passes a caller's detail message to RuntimeException.
 */
package com.drabeza.movilelauncher.exceptions;

public class LauncherStateException extends RuntimeException {

    public LauncherStateException(final String detailMessage) {
        super(detailMessage);
    }
}
