package com.drabeza.movilelauncher.listeners;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.drabeza.movilelauncher.util.Log2;

/**
 * Reports an application-not-responding found by ANRWatchDog as an error, instead of letting the
 * watchdog crash the app.
 */
public class AnrReporter implements ANRWatchDog.ANRListener {

    @Override
    public void onAppNotResponding(ANRError error) {
        // Log2 takes an Exception; the ANRError, with the blocked thread's stack, is its cause.
        Log2.logError("Application not responding", new RuntimeException(error));
    }
}
