package com.zalvivik.dragonking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.TeamFragment;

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
    public static int selectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        ViewPager pager = showTabs(new SectionsPagerAdapter(getSupportFragmentManager(), "Open", "Women", "Mixed") {
            @Override
            public Fragment getItem(int position) {
                return TeamFragment.newInstance(position + 1);
            }
        });
        selectedTab = getIntent().getIntExtra("tab_position", 0);
        pager.setCurrentItem(selectedTab);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
            }
        });
    }
}
