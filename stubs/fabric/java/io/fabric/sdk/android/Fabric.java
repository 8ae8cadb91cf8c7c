/*
 * Stand-in for the Fabric SDK of the crash-reporting service (Crashlytics), which cannot be had
 * here. It starts nothing and sends nothing; Crashlytics.logException writes to the log instead.
 * Only what AppController calls is present.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
