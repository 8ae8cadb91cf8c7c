/*
 * Stand-in for the Crashlytics kit of the crash-reporting service, which cannot be had here.
 * logException writes the throwable to the log instead of sending a report.
 * Only what AppController calls is present.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
