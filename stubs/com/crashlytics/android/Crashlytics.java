/*
 * Stand-in for the Crashlytics crash-report kit (not served by any reachable registry): reported
 * exceptions are written to the log, nothing is sent.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception reported", throwable);
    }
}
