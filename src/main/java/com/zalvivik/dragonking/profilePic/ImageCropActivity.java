package com.zalvivik.dragonking.profilePic;

import android.support.v7.app.AppCompatActivity;

/**
 * Started for a result by ProfileActivity with the "ACTION" extra.
 */
public class ImageCropActivity extends AppCompatActivity {
}
