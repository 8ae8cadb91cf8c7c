package com.zalvivik.dragonking;

/**
 * Started from the team-filter menu item "category".
 */
public class TeamFilterListActivity extends FilterActivity {
}
