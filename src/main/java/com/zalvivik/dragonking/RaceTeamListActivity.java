package com.zalvivik.dragonking;

import android.support.v7.app.AppCompatActivity;

/**
 * Started by MainActivity.listRaces with the "user_id" extra.
 */
public class RaceTeamListActivity extends AppCompatActivity {
}
