/*
 * Handles the action bar for the team screen: home closes it with a slide-out animation, the add
 * item opens AddTeamActivity after clearing the profile-updated flag, and the gender, category,
 * distance, boat and favorite items each open their own team list or filter screen with a slide-in
 * animation.
 */
package com.zalvivik.dragonking;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zalvivik.dragonking.application.AppController;

public class TeamOptionsActivity extends AppCompatActivity {

	/*** Action bar backmenuitem event handle **************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
		}

		/** Menu item click handling for filter function Filter items **/
		if (itemId == R.id.action_add) {
			// Cleared before the add flow starts so that TeamAddMemberActivity's onResume does not
			// reload because of a flag left set earlier.
			AppController.setIsProfileUpdatedforteammemberlist(false);
			Intent i = new Intent(TeamOptionsActivity.this, AddTeamActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
		} else if (itemId == R.id.gender) {
			Intent i = new Intent(TeamOptionsActivity.this, TeamListActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
		} else if (itemId == R.id.category) {
			Intent i = new Intent(TeamOptionsActivity.this, TeamFilterListActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
		} else if (itemId == R.id.distance) {
			Intent i = new Intent(TeamOptionsActivity.this, TeamDistanceFilterActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
		} else if (itemId == R.id.boatfilter) {
			Intent i = new Intent(TeamOptionsActivity.this, TeamBoatFilterActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
		} else if (itemId == R.id.favorite) {
			Intent i = new Intent(TeamOptionsActivity.this, TeamFavoriteFilterActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
		}

		// Home is not returned early; it matches none of the branches below and also reaches this
		// call.
		return super.onOptionsItemSelected(item);
	}

}
