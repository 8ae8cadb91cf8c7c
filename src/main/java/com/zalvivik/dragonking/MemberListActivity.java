package com.zalvivik.dragonking;

import android.support.v7.app.AppCompatActivity;

/**
 * Started by the home screen's member button; MemberFragment uses its action bar.
 */
public class MemberListActivity extends AppCompatActivity {
}
