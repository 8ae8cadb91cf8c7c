/*
 * Gives the team screens one options menu. Home closes the current screen with a slide-back
 * animation, add opens team creation, and each filter item opens its own team list screen with a
 * forward slide. showTabs replaces the content view with the tab layout, sets the pager's adapter
 * and hands the pager back.
 */
package com.zalvivik.dragonking;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvivik.dragonking.adapter.SectionsPagerAdapter;
import com.zalvivik.dragonking.application.AppController;

/**
 * Shared options-menu handling: home closes the screen, the other ids open the add-team or team
 * filter screens. The team list screens extend it and show their tabs through showTabs.
 */
public class FilterActivity extends AppCompatActivity {

    /**
     * Shows the tabs under the title "Teams" with Up enabled.
     */
    protected ViewPager showTabs(SectionsPagerAdapter tabs) {
        setContentView(R.layout.activity_tabs);
        setTitle("Teams");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(tabs);
        // The pager is returned so the subclass can keep working with it.
        return pager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_team_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home is tested on its own and matches none of the ids below, so it only finishes the
        // screen.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
        }

        if (id == R.id.action_add) {
            // The member-list profile flag is cleared before the add-team screen opens.
            AppController.setIsProfileUpdatedforteammemberlist(false);
            startActivity(new Intent(FilterActivity.this, AddTeamActivity.class));
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }
        else if(id == R.id.gender) {
            // Each filter item starts a new screen on top of this one instead of finishing it.
            Intent teamList = new Intent(this, TeamListActivity.class);
            startActivity(teamList);
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }
        else if(id == R.id.category) {
            Intent teamList = new Intent(this, TeamFilterListActivity.class);
            startActivity(teamList);
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }
        else if(id == R.id.distance) {
            Intent teamList = new Intent(this, TeamDistanceFilterActivity.class);
            startActivity(teamList);
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }
        else if(id == R.id.boatfilter) {
            Intent teamList = new Intent(this, TeamBoatFilterActivity.class);
            startActivity(teamList);
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }
        else if(id == R.id.favorite) {
            Intent teamList = new Intent(this, TeamFavoriteFilterActivity.class);
            startActivity(teamList);
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }


        // Every item, including those handled above, is also passed to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item);


    }
}
