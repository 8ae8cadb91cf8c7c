/*
 * Fills FilterActivity's pager with two TeamBoatFragment tabs, one for each boat size named in the
 * titles.
 */
package com.zalvivik.dragonking;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.TeamBoatFragment;

/**
 * Started from the team-filter menu item "boatfilter".
 */
public class TeamBoatFilterActivity extends FilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTabs(new SectionsPagerAdapter(getSupportFragmentManager(), "12 Seats", "22 Seats") {
            @Override
            public Fragment getItem(int position) {
                // Tab 0, "12 Seats", becomes section 1, and tab 1, "22 Seats", becomes section 2.
                return TeamBoatFragment.newInstance(position + 1);
            }
        });
    }
}
