/*
 * Robolectric tests drive the team screens against a test backend: creating a team with a coach
 * and members, listing a team's members, editing them, printing the roster, and showing the menu
 * and race-crew image for each logged-in user. Each test logs in, builds activities with
 * Robolectric and uses waitFor for the asynchronous loads. It checks both the views and the
 * backend's own answers, which it fetches with call. Helpers lay out list rows to read their texts
 * and find a member's checkbox by name. AppController's static flags are reset before each test so
 * that one test's screens cannot steer another's reload. ShadowPrintJobs collects print job names
 * in a static list that the print test clears before its check.
 */
package com.zalvivik.dragonking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvivik.dragonking.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TeamMembersTest extends AppTestBase {

	/** The intent a team row puts for t1 (coach u2, creator u1, crew cc1) or t2 (coach and creator u2, no crew). */
	private static Intent teamIntent(String teamId, String name, String gender, int boat, String coach, String creator, String crew) {
		// Each extra key must match the one the screen looks up, including its case ("team_id",
		// "TEAM_NAME", "boatSize"). The boat size goes in as an int extra, not a string.
		return new Intent(context(), TeamMemberListActivity.class).putExtra("team_id", teamId).putExtra("TEAM_NAME", name)
				.putExtra("TEAM_GENDER", gender).putExtra("boatSize", boat).putExtra("HEAD_COACH", coach)
				.putExtra("teamCreator", creator).putExtra("crew_config_id", crew);
	}

	private static Intent t1() {
		// The team name's double space is kept as is, because the print test later looks for this
		// exact text in the roster HTML.
		return teamIntent("t1", "Harbour  500M Premier Open (22)", "2", 22, "u2", "u1", "cc1");
	}

	/** The list's rows, laid out, as the texts each row shows. */
	private static List<List<String>> rows(ListView list) {
		// ListView creates child views only when it is measured and laid out, and getChildCount
		// counts only the rows laid out. The exact 1000x3000 size leaves room for every row these
		// tests show, at most six.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		List<List<String>> out = new ArrayList<>();
		// texts is applied to each laid-out child in turn, so the outer list's order follows the
		// rows' order on screen.
		for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
		return out;
	}

	private static View openTab(TeamListActivity teams) {
		// The "android:switcher:<pager id>:<item id>" tag is the one FragmentPagerAdapter gives
		// its pages, so this finds the page for item 0 without a reference to the adapter.
		return teams.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
	}

	private static CheckBox tick(ListView list, String name) {
		// The list is laid out first so that its children exist. A row matches only when one of
		// its texts equals the name exactly.
		rows(list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name))
				return (CheckBox) list.getChildAt(i).findViewById(R.id.team_member_list_checkbox);
		// Failing with the name makes a missing member easy to spot in the test report.
		throw new AssertionError(name + " not listed");
	}

	private static List<String> serverMembers(String teamId) throws Exception {
		// The member ids come straight from the backend rather than from the app, so the
		// assertions check what was actually saved, in the order the backend lists them.
		JSONArray a = new JSONArray(call("GET", "Team/GetTeamMembers/" + teamId, null, null));
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).getString("userId"));
		return ids;
	}

	/** Records the jobs handed to the system's print manager, which Robolectric leaves without a print service. */
	@Implements(PrintManager.class)
	public static class ShadowPrintJobs {
		/**
		 * The list is static because Robolectric creates the shadow instances itself. The print
		 * test clears the list right before it triggers printing.
		 */
		static final List<String> jobs = new ArrayList<>();

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			jobs.add(name);
			return null;
		}
	}

	/**
	 * The flags other screens leave in AppController start cleared.
	 */
	@Before
	public void clearFlags() {
		AppController.setIsFirstTeamCreated(false);
		AppController.setFirstCrewCreated(false);
		AppController.setUpdatedTeamMember(false);
		AppController.setProfileUpdatedfromProfileforteamlist(false);
		AppController.setIsProfileUpdatedforteammemberlist(false);
	}

	@Test
	public void createTeamWithCoachAndMembers() throws Exception {
		login("admin@dragons.example", "admin123");
		// t1 moves to Mixed, so the team list's Open tab says "No teams found" until the new team shows.
		ReflectionHelpers.<Map<String, JSONObject>>getField(server, "teams").get("t1").put("raceCategory", 3);
		ActivityController<TeamListActivity> teams = Robolectric.buildActivity(TeamListActivity.class).setup();
		// This confirms that the Open tab starts empty, so the later check proves that the new
		// team arrived through a reload.
		waitFor("an empty Open tab", () -> texts(openTab(teams.get())).equals(List.of("No teams found")));
		ActivityController<AddTeamActivity> addController = Robolectric.buildActivity(AddTeamActivity.class).setup();
		AddTeamActivity add = addController.get();
		Spinner coach = add.findViewById(R.id.spinner_coaches);
		// Two adapter entries are expected, with "Carl Coach" at position 1, which is the entry
		// selected further down.
		waitFor("coaches", () -> coach.getAdapter() != null && coach.getAdapter().getCount() == 2);
		assertEquals("Carl Coach", coach.getAdapter().getItem(1));

		// no name and no coach: both fields get their error and nothing opens
		add.findViewById(R.id.btn_create_team).performClick();
		AutoCompleteTextView name = add.findViewById(R.id.view_team_name);
		assertEquals("Specify Team Name", String.valueOf(name.getError()));
		assertEquals("Select Coach", String.valueOf(((TextView) coach.getSelectedView()).getError()));
		assertNull(shadowOf(add).getNextStartedActivity());

		name.setText("Dragons");
		((Spinner) add.findViewById(R.id.team_type)).setSelection(1);
		((Spinner) add.findViewById(R.id.race_distance)).setSelection(1);
		((Spinner) add.findViewById(R.id.age_category)).setSelection(2);
		((Spinner) add.findViewById(R.id.boat_size)).setSelection(1);
		coach.setSelection(1);
		// Spinner selections reach the activity through its callbacks. The test waits until
		// distance reads "500" so that the create click sends the picked distance.
		waitFor("layout", () -> "500".equals(add.distance));
		add.findViewById(R.id.btn_create_team).performClick();
		// A valid create opens the member picker, so the members are saved in a second step.
		TeamAddMemberActivity pick = startNext(add, TeamAddMemberActivity.class);
		ListView list = pick.findViewById(R.id.memberList);
		waitFor("club members", () -> list.getAdapter().getCount() == 6);
		// The selected head coach comes pre-ticked and Maria does not, so after her tick the saved
		// list holds the coach and her.
		assertTrue(tick(list, "Carl Coach").isChecked());
		assertFalse(tick(list, "Maria Berg").isChecked());
		tick(list, "Maria Berg").performClick();
		// the members save fails once after the team was created; saving again creates no second team
		server.failing = "Team/SaveMembers";
		pick.onOptionsItemSelected(new RoboMenuItem(R.id.team_member_action_save));
		waitFor("failed save", () -> "Error. Please Try Again...".equals(ShadowToast.getTextOfLatestToast()));
		server.failing = null;
		pick.onOptionsItemSelected(new RoboMenuItem(R.id.team_member_action_save));
		waitFor("team saved", pick::isFinishing);
		assertEquals("Team Created Successfully", ShadowToast.getTextOfLatestToast());

		// Category 2 matches the genderId that the test asserts below. Counting every team with
		// the composed name, "Dragons  500M Premier Open (22)", proves that the retried save made
		// exactly one team.
		JSONArray open = new JSONArray(call("GET", "Team/GetTeamsCategory/c1?categoryid=2", null, null));
		JSONObject created = null;
		int made = 0;
		for (int i = 0; i < open.length(); i++)
			if (open.getJSONObject(i).getString("teamName").equals("Dragons  500M Premier Open (22)")) {
				created = open.getJSONObject(i);
				made++;
			}
		assertEquals(1, made);
		assertEquals("u2", created.getString("headCoach"));
		assertEquals("u1", created.getString("teamCreator"));
		assertEquals(List.of("u2", "u3"), serverMembers(created.getString("teamGuid")));
		assertEquals("2", AppController.getAddedTeam().genderId); // the Open tab of the team list reloads
		// Cycling pause and resume lets each screen's onResume act on the save: the add screen
		// finishes and the team list reloads its Open tab.
		addController.pause().resume();
		assertTrue(add.isFinishing());
		teams.pause().resume();
		waitFor("the new team in the Open tab",
				() -> texts(openTab(teams.get())).equals(List.of("Dragons, 500 metre", "Premier, Open (large 22)")));
	}

	@Test
	public void teamMembersShowActiveMembersWithSidesAndOpenProfile() throws Exception {
		login("admin@dragons.example", "admin123");
		AppController.setProfileUpdatedfromProfileforteamlist(true); // as a profile saved elsewhere leaves it
		ActivityController<TeamMemberListActivity> c = Robolectric.buildActivity(TeamMemberListActivity.class, t1()).setup();
		TeamMemberListActivity team = c.get();
		ListView list = team.findViewById(R.id._team_member_list_view);
		// t1 lists five members. Any progress dialog from the load must be closed by now.
		waitFor("members", () -> list.getAdapter().getCount() == 5);
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse("no progress dialog left", d.isShowing());
		// A row's texts after the name are the side marks it shows. One member shows two marks and
		// one shows none.
		assertEquals(List.of(List.of("Carl Coach", "D"), List.of("Maria Berg", "L"), List.of("Nils Dahl", "R"),
				List.of("Olga Falk", "L", "R"), List.of("Peter Lund")), rows(list));
		// The row at position 2 is Nils Dahl, so his profile must open.
		list.performItemClick(list.getChildAt(2), 2, 2);
		ProfileActivity profile = startNext(team, ProfileActivity.class);
		waitFor("profile", () -> texts(profile.getWindow().getDecorView()).contains("Nils"));

		// Back from a saved profile, a reload that fails leaves the emptied list, which still takes a tap.
		failedReloadThenTap(c, () -> AppController.setProfileUpdatedfromProfileforteamlist(true), "Team/GetTeamMembers", list);
	}

	@Test
	public void editTeamMembersKeepsHeadCoach() throws Exception {
		login("admin@dragons.example", "admin123");
		ActivityController<TeamMemberListActivity> teamController = Robolectric.buildActivity(TeamMemberListActivity.class,
				teamIntent("t2", "Sprint  200M Masters(SenA) Women (12)", "1", 12, "u2", "u2", "")).setup();
		TeamMemberListActivity team = teamController.get();
		ListView list = team.findViewById(R.id._team_member_list_view);
		waitFor("members", () -> list.getAdapter().getCount() == 3);
		team.onOptionsItemSelected(new RoboMenuItem(R.id.add_member));
		TeamAddMemberActivity pick = startNext(team, TeamAddMemberActivity.class);
		ListView picks = pick.findViewById(R.id.memberList);
		waitFor("club members", () -> picks.getAdapter().getCount() == 6);
		assertTrue(tick(picks, "Maria Berg").isChecked());
		assertTrue(tick(picks, "Olga Falk").isChecked());
		assertFalse(tick(picks, "Nils Dahl").isChecked());
		// Tapping the head coach's box is refused: it stays ticked and a toast says why.
		tick(picks, "Carl Coach").performClick();
		assertTrue(tick(picks, "Carl Coach").isChecked());
		assertEquals("You Cannot Remove Coach Form Team", ShadowToast.getTextOfLatestToast());
		// Removing Olga and adding Nils changes the team to the three ids checked below.
		tick(picks, "Olga Falk").performClick();
		tick(picks, "Nils Dahl").performClick();
		pick.onOptionsItemSelected(new RoboMenuItem(R.id.team_member_action_save));
		waitFor("members saved", pick::isFinishing);
		assertEquals("Team Members Updated Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("u2", "u3", "u4"), serverMembers("t2"));

		teamController.pause().resume();
		// The wait passes only after the resume reload puts Nils Dahl in the third row.
		waitFor("reload", () -> list.getAdapter().getCount() == 3 && rows(list).get(2).contains("Nils Dahl"));
	}

	@Test
	@Config(shadows = ShadowPrintJobs.class)
	public void printRosterHandsPageToPrintManager() throws Exception {
		login("admin@dragons.example", "admin123");
		TeamMemberListActivity team = Robolectric.buildActivity(TeamMemberListActivity.class, t1()).setup().get();
		ListView list = team.findViewById(R.id._team_member_list_view);
		waitFor("members", () -> list.getAdapter().getCount() == 5);
		team.onOptionsItemSelected(new RoboMenuItem(R.id.print));
		// mWebView is private, so the test reads it by reflection to get the HTML the print item
		// loaded into it.
		WebView page = ReflectionHelpers.getField(team, "mWebView");
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The club name, team name, first and last member, and the string M006 must all appear in
		// the page.
		for (String s : new String[] {"Harbour Dragons", "Harbour  500M Premier Open (22)", "Carl Coach", "Peter Lund", "M006"})
			assertTrue(s, html.contains(s));
		ShadowPrintJobs.jobs.clear();
		// The job is handed to PrintManager only once the page has finished loading. Calling
		// onPageFinished by hand triggers that step, and the shadow records the job's name.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		assertEquals(List.of("Dragon King Document"), ShadowPrintJobs.jobs);
	}

	/** Whether the add/print menu shows for the logged-in user, and which race-crew image the button gets. */
	private static String permission(Intent team) {
		// A fresh screen is built for each call, so the result reflects the user logged in at that
		// moment.
		TeamMemberListActivity screen = Robolectric.buildActivity(TeamMemberListActivity.class, team).setup().get();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// getCreatedFromResId gives the drawable resource the background was made from, and the
		// helper turns that into its entry name.
		int image = shadowOf(screen.findViewById(R.id.team_member_race_crew).getBackground()).getCreatedFromResId();
		return (menu.findItem(R.id.add_member) != null && menu.findItem(R.id.print) != null ? "menu " : "no menu ")
				+ screen.getResources().getResourceEntryName(image);
	}

	@Test
	public void menuAndRaceCrewImageFollowPermission() throws Exception {
		Intent t2 = teamIntent("t2", "Sprint  200M Masters(SenA) Women (12)", "1", 12, "u2", "u2", "");
		login("admin@dragons.example", "admin123");
		// The admin sees the menu on t2, a team with no crew, and gets the create image. The coach
		// of t1, whose crew is cc1, gets the edit image. Maria gets the edit image on t1 only once
		// she is set as its creator. Nils gets neither the menu nor edit rights.
		assertEquals("menu create_race_crew_logo", permission(t2));
		login("coach@dragons.example", "coach123");
		assertEquals("menu create_race_crew_logo_edit_2", permission(t1()));
		login("maria@dragons.example", "maria123");
		assertEquals("menu create_race_crew_logo_edit_2", permission(t1().putExtra("teamCreator", "u3")));
		login("nils@dragons.example", "nils123");
		assertEquals("no menu view_race_crew", permission(t1()));
	}
}
