/*
 * Fills FilterActivity's pager with three TeamFavoriteFragment tabs, one per crew type.
 */
package com.zalvivik.dragonking;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.TeamFavoriteFragment;

/**
 * Started from the team-filter menu item "favorite".
 */
public class TeamFavoriteFilterActivity extends FilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTabs(new SectionsPagerAdapter(getSupportFragmentManager(), "Women", "Open", "Mixed") {
            @Override
            public Fragment getItem(int position) {
                // The order here is Women, Open, Mixed, so Women is section 1 and Open is section
                // 2, unlike the Open-first order of TeamListActivity.
                return TeamFavoriteFragment.newInstance(position + 1);
            }
        });
    }
}
