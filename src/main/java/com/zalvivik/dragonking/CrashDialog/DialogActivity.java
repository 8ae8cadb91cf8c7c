/*
 * Inflates activity_dialog, fills its crash_message text from AppController.CRASH_MESSAGE and ends
 * this screen when crash_ok is tapped.
 */
package com.zalvivik.dragonking.CrashDialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.application.AppController;

/**
 * Started by AppController's uncaught-exception handler after a crash. Shows the crash message;
 * OK closes it.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold crash_message and crash_ok, because a null from either lookup would
        // throw here in onCreate.
        setContentView(R.layout.activity_dialog);
        ((TextView) findViewById(R.id.crash_message)).setText(AppController.CRASH_MESSAGE);
        Button okButton = (Button) findViewById(R.id.crash_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes only this screen, and nothing here restarts another one.
                finish();
            }
        });
    }
}
