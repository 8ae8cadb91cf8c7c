/*
 * Exercises the team list screens built on FilterActivity: gender tabs, age, distance, boat size,
 * favourites and copying a team. resetStatics runs before each test and clears the AppController
 * and TeamListActivity statics that carry state between screens, so a first-crew flag, an added
 * team or a selected tab cannot leak from one test into the next. Tests move between screens
 * through the options menu, find each ViewPager page's fragment by the tag FragmentPagerAdapter
 * gives it, and wait until that page shows exactly the expected row texts. The server helper reads
 * backend data directly to confirm what a click did.
 */
package com.zalvivik.dragonking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Team;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The team lists by gender, age, distance and boat size, favourites and copying a team. */
public class TeamListsTest extends AppTestBase {

	/**
	 * Each seeded team appears as its two title lines: t1 is Open with 22 seats, t2 is Women and
	 * t3 is Mixed, both with 12 seats.
	 */
	private static final List<String> OPEN_T1 = Arrays.asList("Harbour, 500 metre", "Premier, Open (large 22)");
	private static final List<String> WOMEN_T2 = Arrays.asList("Sprint, 200 metre", "Masters(SenA), Women (small 12)");
	private static final List<String> MIXED_T3 = Arrays.asList("Tide, 1000 metre", "Under 24, Mixed (small 12)");
	/**
	 * The only text a tab shows when its load returns no teams.
	 */
	private static final List<String> NONE = Collections.singletonList("No teams found");

	/**
	 * Token of the account logged in by as, used for direct backend calls.
	 */
	private String token;

	@Before
	public void resetStatics() {
		// These statics outlive any single activity, so each test starts from false, null, null
		// and tab 0, with no earlier toast.
		AppController.setFirstCrewCreated(false);
		AppController.setAddedTeam(null);
		TeamListActivity.act = null;
		TeamListActivity.selectedTab = 0;
		ShadowToast.reset();
	}

	private void as(String email, String password) throws Exception {
		token = login(email, password).getString("access_token");
	}

	private static Fragment tab(FilterActivity a, int position) {
		// FragmentPagerAdapter's tag for the page at this position; returns null until the pager
		// has created that page.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private static ListView list(FilterActivity a, int position) {
		// Every tab's fragment holds a ListView with the same id, so the lookup must go through
		// that fragment's view and not the activity's.
		return (ListView) tab(a, position).getView().findViewById(R.id.team_list_view);
	}

	/** Opens the tab and waits until it shows the rows (or the no-team text) it loaded. */
	private static void assertTab(FilterActivity a, int position, List<String> shown) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position);
		// Pages are created lazily, so the fragment and its view are checked for null first;
		// whole-list equality keeps waiting while any row is extra or missing.
		waitFor("tab " + position + " showing " + shown, () -> tab(a, position) != null
				&& tab(a, position).getView() != null && texts(tab(a, position).getView()).equals(shown));
	}

	private static <T extends FilterActivity> ActivityController<T> screen(FilterActivity from, int item, Class<T> screen) {
		// The menu item only queues an intent, so the test builds the next screen from it with its
		// extras and returns the controller for later pause and resume.
		from.onOptionsItemSelected(new RoboMenuItem(item));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	private static <T extends FilterActivity> T menu(FilterActivity from, int item, Class<T> screen) {
		return screen(from, item, screen).get();
	}

	/** A list that loads once leaves no progress dialog blocking the screen. */
	private static void waitNoDialog() {
		// Covers every dialog shown so far, not only the latest one.
		waitFor("no dialog left showing", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private static void waitToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Resetting means a later waitToast cannot be satisfied by this same text.
		ShadowToast.reset();
	}

	private JSONArray server(String path) throws Exception {
		return new JSONArray(call("GET", path, token, null));
	}

	private static View viewWithText(View v, String text) {
		// Depth-first search that returns the first TextView whose text matches exactly, or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static List<String> concat(List<String> a, List<String> b) {
		// Copies a, so neither argument is modified.
		List<String> out = new ArrayList<>(a);
		out.addAll(b);
		return out;
	}

	private static int star(ListView l, int row) {
		ImageView star = (ImageView) l.getChildAt(row).findViewById(R.id.favicon);
		// Gives the resource id the visible star's drawable came from, or 0 when the star is
		// hidden, so one int tells rated, unrated and absent apart.
		return star.getVisibility() == View.VISIBLE ? shadowOf(star.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void teamsByGenderTabsAndRowOpensMembers() throws Exception {
		as("admin@dragons.example", "admin123");
		// A crew of an Open team was saved before the list opens (first-crew flag).
		AppController.setFirstCrewCreated(true);
		// This gender code is what the row click below passes on as TEAM_GENDER.
		AppController.setFirstCrewGender("2");
		// The home screen's team button starts the list with no extras.
		TeamListActivity teams = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		assertEquals("Teams", teams.getTitle().toString());
		assertTab(teams, 0, OPEN_T1);
		waitNoDialog();
		ListView open = list(teams, 0);
		// The first Open row opens t1's members with its details; the TEAM_NAME extra combines
		// both title lines in short form, so "Harbour, 500 metre" and "Premier, Open (large 22)"
		// become "Harbour  500M Premier Open (22)".
		open.performItemClick(open.getChildAt(0), 0, 0);
		Intent members = shadowOf(teams).getNextStartedActivity();
		assertEquals(TeamMemberListActivity.class.getName(), members.getComponent().getClassName());
		assertEquals("t1", members.getStringExtra("team_id"));
		assertEquals("Harbour  500M Premier Open (22)", members.getStringExtra("TEAM_NAME"));
		assertEquals(22, members.getIntExtra("boatSize", 0));
		assertEquals("u2", members.getStringExtra("HEAD_COACH"));
		assertEquals("u1", members.getStringExtra("teamCreator"));
		assertEquals("cc1", members.getStringExtra("crew_config_id"));
		assertEquals("2", members.getStringExtra("TEAM_GENDER"));

		assertTab(teams, 1, WOMEN_T2);
		assertTab(teams, 2, MIXED_T3);
		// Moving to tab 2 stores it in the static selectedTab, and act refers to this activity.
		assertEquals(2, TeamListActivity.selectedTab);
		assertEquals(teams, TeamListActivity.act);
	}

	@Test
	public void filterMenuOpensAgeDistanceAndBoatLists() throws Exception {
		as("admin@dragons.example", "admin123");
		TeamListActivity teams = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		assertTrue(texts(teams.getWindow().getDecorView()).contains("Add Team"));

		// Each list opens while a saved crew is pending (first-crew flag).
		AppController.setFirstCrewCreated(true);
		// Age tabs: Junior at 0 is empty, 1 holds the Under 24 team and 2 the Premier one.
		TeamFilterListActivity age = menu(teams, R.id.category, TeamFilterListActivity.class);
		assertEquals("Junior", ((ViewPager) age.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
		assertTab(age, 0, NONE);
		waitNoDialog();
		assertTab(age, 1, MIXED_T3);
		assertTab(age, 2, OPEN_T1);

		AppController.setFirstCrewCreated(true);
		// The controller is kept so the screen can be paused and resumed at the end.
		ActivityController<TeamDistanceFilterActivity> distanceScreen = screen(age, R.id.distance, TeamDistanceFilterActivity.class);
		TeamDistanceFilterActivity distance = distanceScreen.get();
		// Distance tabs: 0 holds the 200 metre team, 1 the 500 metre team, and 4 has none yet.
		assertTab(distance, 0, WOMEN_T2);
		waitNoDialog();
		assertTab(distance, 1, OPEN_T1);
		assertTab(distance, 4, NONE);

		AppController.setFirstCrewCreated(true);
		// Boat tabs: 1 holds the large boat, and 0 holds both small ones in server order.
		TeamBoatFilterActivity boat = menu(distance, R.id.boatfilter, TeamBoatFilterActivity.class);
		assertTab(boat, 1, OPEN_T1);
		waitNoDialog();
		assertTab(boat, 0, concat(WOMEN_T2, MIXED_T3));

		menu(boat, R.id.gender, TeamListActivity.class);

		// A 5000 metre team added while that tab shows none appears there on return.
		call("POST", "Team/CreateTeam", token, new JSONObject().put("clubId", "c1").put("raceDistance", 5000)
				.put("teamNameTitle1", "Long, 5000 metre").put("teamNameTitle2", "Premier, Open (large 22)").toString());
		// The team already exists on the server when the added team is set, so resuming the
		// distance screen makes tab 4 show it.
		AppController.setAddedTeam(new Team("Long", "2", "5000", "3", "22", false));
		distanceScreen.pause().resume();
		assertTab(distance, 4, Arrays.asList("Long, 5000 metre", "Premier, Open (large 22)"));
	}

	@Test
	public void starMarksListsAndRemovesFavourites() throws Exception {
		as("admin@dragons.example", "admin123");
		ActivityController<TeamListActivity> teamsScreen = Robolectric.buildActivity(TeamListActivity.class).setup();
		TeamListActivity teams = teamsScreen.get();
		assertTab(teams, 2, MIXED_T3);
		assertEquals(R.drawable.unrated_star, star(list(teams, 2), 0));
		// Tapping the unrated star marks t3 on the server under category 3 and flips the icon.
		list(teams, 2).getChildAt(0).findViewById(R.id.favicon).performClick();
		waitToast("Favourite Added Successfully");
		assertEquals(R.drawable.rated_star, star(list(teams, 2), 0));
		assertEquals("t3", server("Team/GetTeamsFavourite/c1?categoryid=3").getJSONObject(0).getString("teamId"));

		// Favourite tabs send their number as the category: 1 Women, 2 Open, 3 Mixed. They open while
		// a saved crew is pending (first-crew flag).
		AppController.setFirstCrewCreated(true);
		ActivityController<TeamFavoriteFilterActivity> favouriteScreen = screen(teams, R.id.favorite, TeamFavoriteFilterActivity.class);
		TeamFavoriteFilterActivity favourites = favouriteScreen.get();
		assertTab(favourites, 0, NONE);
		waitNoDialog();
		// A Women team marked meanwhile shows in the empty tab once the next crew reloads it.
		call("POST", "Team/SetFavorite", token, new JSONObject().put("TeamId", "t2").put("UserId", "u1").toString());
		AppController.setFirstCrewCreated(true);
		// Setting the first-crew flag again before resume makes the empty Women tab load anew and
		// pick up t2.
		favouriteScreen.pause().resume();
		assertTab(favourites, 0, WOMEN_T2);
		assertTab(favourites, 1, OPEN_T1);
		assertTab(favourites, 2, MIXED_T3);
		// Removing t3 from the favourites list drops it from the server and from the adapter,
		// while the Open favourite stays.
		list(favourites, 2).getChildAt(0).findViewById(R.id.favicon).performClick();
		waitToast("Favourite Removed");
		assertEquals(0, server("Team/GetTeamsFavourite/c1?categoryid=3").length());
		assertEquals(0, list(favourites, 2).getAdapter().getCount());
		assertEquals(1, server("Team/GetTeamsFavourite/c1?categoryid=2").length());

		// Back on the gender list, the marked star of t1 unmarks it once the server takes the removal.
		assertTab(teams, 0, OPEN_T1);
		assertEquals(R.drawable.rated_star, star(list(teams, 0), 0));
		// With this path failing, the removal is refused and the star stays rated.
		server.failing = "Team/DeleteFavorite";
		list(teams, 0).getChildAt(0).findViewById(R.id.favicon).performClick();
		waitToast("Error Occured Please Try Again");
		assertEquals(R.drawable.rated_star, star(list(teams, 0), 0));
		server.failing = null;
		list(teams, 0).getChildAt(0).findViewById(R.id.favicon).performClick();
		waitToast("Favourite Removed");
		assertEquals(R.drawable.unrated_star, star(list(teams, 0), 0));
		assertEquals(0, server("Team/GetTeamsFavourite/c1?categoryid=2").length());

		// Turned while a removal is under way, the old list's request still completes.
		list(teams, 0).getChildAt(0).findViewById(R.id.favicon).performClick();
		waitToast("Favourite Added Successfully");
		list(teams, 0).getChildAt(0).findViewById(R.id.favicon).performClick();
		// The activity is recreated right after the tap, yet the removal still reaches the server
		// and shows its toast.
		teamsScreen.recreate();
		waitToast("Favourite Removed");
		assertEquals(0, server("Team/GetTeamsFavourite/c1?categoryid=2").length());
	}

	@Test
	public void longPressCopiesTeamAndListReopensOnSameTab() throws Exception {
		as("admin@dragons.example", "admin123");
		TeamListActivity teams = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		assertTab(teams, 2, MIXED_T3);
		ListView mixed = list(teams, 2);
		// The long click is consumed, and the action view it brings up offers Copy.
		assertTrue(mixed.getOnItemLongClickListener().onItemLongClick(mixed, mixed.getChildAt(0), 0, 0));
		View decor = teams.getWindow().getDecorView();
		waitFor("the copy action", () -> texts(decor).contains("Copy Selected Team"));
		viewWithText(decor, "Copy").performClick();

		// After the copy, the list finishes and restarts itself on the same tab, and the server
		// then holds two Mixed teams.
		waitFor("the list to restart", () -> shadowOf(teams).peekNextStartedActivity() != null);
		waitToast("Copied Successfully");
		assertTrue(teams.isFinishing());
		TeamListActivity reopened = startNext(teams, TeamListActivity.class);
		assertEquals(2, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
		assertTab(reopened, 2, concat(MIXED_T3, MIXED_T3));
		JSONArray mixedTeams = server("Team/GetTeamsCategory/c1?categoryid=3");
		assertEquals(2, mixedTeams.length());
		// The copy's name is stored in the same short form built from its titles.
		assertEquals("Tide  1000M Under 24 Mixed (12)", mixedTeams.getJSONObject(1).getString("teamName"));
	}

	@Test
	public void roleBranchesCoachPostsMemberSeesOwnTeamsWithoutStarOrCopy() throws Exception {
		// Coach (role 2): POST listTeamsofUser filtered by the tab's gender; the star shows.
		as("coach@dragons.example", "coach123");
		TeamListActivity coach = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		assertTab(coach, 0, OPEN_T1);
		assertTab(coach, 1, WOMEN_T2);
		// The coach sees t2's star already rated, and long-press stays enabled.
		assertEquals(R.drawable.rated_star, star(list(coach, 1), 0));
		assertTrue(list(coach, 1).getOnItemLongClickListener() != null);

		// Member (role 3): GetTeamsByUser lists the user's own teams on every tab, no star, no copy.
		as("nils@dragons.example", "nils123");
		TeamListActivity member = Robolectric.buildActivity(TeamListActivity.class).setup().get();
		// A member sees the same two teams on every tab, with no star and no long-press.
		assertTab(member, 0, concat(OPEN_T1, MIXED_T3));
		assertTab(member, 1, concat(OPEN_T1, MIXED_T3));
		assertEquals(0, star(list(member, 1), 0));
		assertNull(list(member, 1).getOnItemLongClickListener());
	}
}
