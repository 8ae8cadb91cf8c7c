/*
 * Fills FilterActivity's pager with six TeamAgeFilterFragment tabs, one per age category.
 */
package com.zalvivik.dragonking;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.TeamAgeFilterFragment;

/**
 * Started from the team-filter menu item "category".
 */
public class TeamFilterListActivity extends FilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTabs(new SectionsPagerAdapter(getSupportFragmentManager(), "Junior", "Under 24", "Premier", "Masters(SenA)", "Grand Masters(SenB)", "Great Grand Dragons(SecC)") {
            @Override
            public Fragment getItem(int position) {
                // Section numbers follow title order, so "Junior" is 1, "Premier" is 3 and the
                // last category is 6.
                return TeamAgeFilterFragment.newInstance(position + 1);
            }
        });
    }
}
