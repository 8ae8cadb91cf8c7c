package com.zalvivik.dragonking;

/**
 * Started from the team-filter menu item "favorite".
 */
public class TeamFavoriteFilterActivity extends FilterActivity {
}
