package com.zalvivik.dragonking;

import android.app.Activity;

/**
 * Started by the home screen's team button, the team-filter menu item "gender" and FilterFragment after a team copy.
 */
public class TeamListActivity extends FilterActivity {

    /**
     * Finished by FilterFragment after a team copy when not null.
     */
    public static Activity act;
    /**
     * Read by FilterFragment after a team copy and sent back as the "tab_position" extra.
     */
    public static int actionbarcount;
}
