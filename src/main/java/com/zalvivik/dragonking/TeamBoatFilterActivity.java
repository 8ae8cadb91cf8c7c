package com.zalvivik.dragonking;

/**
 * Started from the team-filter menu item "boatfilter".
 */
public class TeamBoatFilterActivity extends FilterActivity {
}
