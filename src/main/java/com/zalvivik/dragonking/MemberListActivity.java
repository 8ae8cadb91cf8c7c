/*
 * Sets up the Members screen with an up arrow on the action bar and a pager of three
 * MemberFragment tabs, and sends the up arrow and the invite item to their screens with slide
 * animations.
 */
package com.zalvivik.dragonking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.fragment.MemberFragment;

/**
 * Started by the home screen's member button. Shows the club's members, coaches and everyone in
 * three MemberFragment tabs; MemberFragment uses its action bar and inflates the menu whose
 * "Invite To Club" item opens AddMemberActivity.
 */
public class MemberListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        // getSupportActionBar returns null when the theme has no action bar, and the next calls
        // assume one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Members");
        actionBar.setDisplayHomeAsUpEnabled(true);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), "Members", "Coaches", "All") {
            @Override
            public Fragment getItem(int position) {
                // Position 0 "Members" becomes section 1, 1 "Coaches" section 2 and 2 "All"
                // section 3.
                return MemberFragment.newInstance(position + 1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // This is called after finish so that the closing screen uses the right-to-left pair
            // instead of the default exit.
            overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
            return true;
        }
        if (item.getItemId() == R.id.action_invite) {
            startActivity(new Intent(this, AddMemberActivity.class));
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
            return true;
        }
        // Any other item gets the default result, which lets the fragments' own handlers see it.
        return super.onOptionsItemSelected(item);
    }
}
