package com.zalvivik.dragonking;

/**
 * Started from the team-filter menu item "distance".
 */
public class TeamDistanceFilterActivity extends FilterActivity {
}
