/*
 * Fills FilterActivity's pager with five TeamDistanceFragment tabs, one per race distance.
 */
package com.zalvivik.dragonking;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.TeamDistanceFragment;

/**
 * Started from the team-filter menu item "distance".
 */
public class TeamDistanceFilterActivity extends FilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTabs(new SectionsPagerAdapter(getSupportFragmentManager(), "200 m", "500 m", "1000 m", "2000 m", "5000 m") {
            @Override
            public Fragment getItem(int position) {
                // Sections run from 1 to 5 in title order, so "200 m" is section 1 and "5000 m" is
                // section 5.
                return TeamDistanceFragment.newInstance(position + 1);
            }
        });
    }
}
