package com.zalvivik.dragonking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.RaceFragment;

/**
 * Started by MainActivity.listRaces with the "user_id" extra. Shows the teams in RaceFragment tabs
 * (sections 1 Open, 2 Women, 3 Mixed); a team opens its races.
 */
public class RaceTeamListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        setTitle("Races");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), "Open", "Women", "Mixed") {
            @Override
            public Fragment getItem(int position) {
                return RaceFragment.newInstance(position + 1);
            }
        });
    }
}
