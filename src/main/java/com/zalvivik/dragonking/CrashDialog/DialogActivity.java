package com.zalvivik.dragonking.CrashDialog;

import android.app.Activity;

/**
 * Started by AppController's uncaught-exception handler after a crash.
 */
public class DialogActivity extends Activity {
}
