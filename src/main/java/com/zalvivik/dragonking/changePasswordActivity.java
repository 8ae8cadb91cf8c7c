package com.zalvivik.dragonking;

import android.support.v7.app.AppCompatActivity;

/**
 * Started from item 2 of MainActivity's navigation drawer.
 */
public class changePasswordActivity extends AppCompatActivity {
}
