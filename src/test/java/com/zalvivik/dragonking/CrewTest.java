/*
 * Drives the crew screens of the app against the in-process backend and checks both what the
 * screens show and what the backend stored. Small helpers open a boat screen and wait until its
 * members grid holds the expected count, find seat grids by tag, and drop members on seats by
 * calling the drag listener each screen installed. Saved crews are read back over HTTP with the
 * logged-in token and flattened to "id position;" strings for comparison. Several tests reset
 * static AppController flags first, because those flags outlive a single screen and steer which
 * screen opens next.
 */
package com.zalvivik.dragonking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalvivik.dragonking.adapter.PlayerListAdapter;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.model.Team;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Boat crews: seating and saving, balancing, editing a saved crew, creating a race, a team's races. */
public class CrewTest extends AppTestBase {

	/** The extras TeamMemberListActivity puts for a team without a saved crew. */
	private static Intent teamIntent(Class<?> screen, String crewId, String teamId, String gender, int boatSize) {
		// Builds the same extras for either boat screen class; the crew id may be empty, and the
		// head coach and creator are fixed to u2 and u1.
		return new Intent(context(), screen).putExtra("crew_config_id", crewId).putExtra("team_id", teamId)
				.putExtra("TEAM_NAME", "Team").putExtra("TEAM_GENDER", gender).putExtra("boatSize", boatSize)
				.putExtra("HEAD_COACH", "u2").putExtra("teamCreator", "u1");
	}

	private static <T extends BoatConfigaration> T open(Class<T> screen, Intent intent, int inGrid) {
		T boat = Robolectric.buildActivity(screen, intent).setup().get();
		// The wait ends only once the adapter exists and the members grid holds exactly inGrid
		// members, so a wrong count times out after 15 seconds instead of failing early.
		waitFor("members", () -> boat.myPlayerListAdapter1 != null && boat.playerlist.size() == inGrid);
		return boat;
	}

	private static GridView seat(BoatConfigaration boat, String tag) {
		// The front seat "DF" is its own grid; every other tag is matched against the tags of the
		// grids in mViews, and an unknown tag fails with the tag as message.
		if (tag.equals("DF")) return boat.gvFront;
		for (GridView g : boat.mViews) if (g.getTag().equals(tag)) return g;
		throw new AssertionError(tag);
	}

	private static List<String> names(GridView grid) {
		List<String> out = new ArrayList<>();
		// Reads titles from the adapter's backing list, not from the drawn children, so it
		// reflects the data even before a redraw.
		for (Member m : ((PlayerListAdapter) grid.getAdapter()).getList()) out.add(m.getTitle());
		return out;
	}

	/** Drops the named member, dragged from the given grid, on a seat ("grid" for the members grid) through the listener the screen set on it. */
	private static void drag(BoatConfigaration boat, GridView from, String name, String to) throws Exception {
		// getChildAt(pos) below needs a laid-out child for every item, so this waits until the
		// grid has drawn as many children as its adapter has items.
		waitFor("layout", () -> from.getChildCount() == from.getCount());
		List<Member> list = ((PlayerListAdapter) from.getAdapter()).getList();
		int pos = names(from).indexOf(name);
		// Seats listen for drops on the parent of their grid, while the members grid listens on
		// grid1.
		View target = to.equals("grid") ? boat.grid1 : (View) seat(boat, to).getParent();
		// Android offers no getter for a view's drag listener, so it is read by reflection from
		// the view's listener info and called directly with a built drop event.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object listeners = info.get(target);
		Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
		drag.setAccessible(true);
		// The local state carries the dragged child view, the member and the list it came from,
		// which is what the screen's listener reads to move the member.
		DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
				.setLocalState(boat.new PassObject(from.getChildAt(pos), list.get(pos), list)).build();
		((View.OnDragListener) drag.get(listeners)).onDrag(target, drop);
		// A condition that is already true makes waitFor idle the main looper once and return,
		// letting posted redraws run.
		waitFor("redraw", () -> true);
	}

	private static JSONObject savedCrew(String token, String id) throws Exception {
		return new JSONObject(call("GET", "CrewConfiguration/GetTeam/" + id, token, null));
	}

	/**
	 * For a crew with members u4 on 1R and u6 on DF this yields "u4 1R;u6 DF;", in the order the
	 * backend lists them.
	 */
	private static String seats(JSONObject crew) throws Exception {
		StringBuilder out = new StringBuilder();
		JSONArray seats = crew.getJSONArray("membersData");
		for (int i = 0; i < seats.length(); i++)
			out.append(seats.getJSONObject(i).getString("id")).append(' ').append(seats.getJSONObject(i).getString("position")).append(';');
		return out.toString();
	}

	private static void click(ListView list, String text) {
		// Rows are built fresh through the adapter with no recycled view, so matching does not
		// depend on which rows are on screen.
		waitFor(text, () -> {
			for (int i = 0; i < list.getCount(); i++)
				if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return true;
			return false;
		});
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				// Only the first row whose texts contain the given text is clicked; if none does,
				// the wait above has already failed.
				list.performItemClick(row, i, i);
				return;
			}
		}
	}

	/** Opens t3 from the team list's Mixed tab once its row holds the given crew id, and presses Race Crew. */
	private static ActivityController<TeamMemberListActivity> raceCrewOfT3(TeamListActivity teams, String crewId) {
		((ViewPager) teams.findViewById(R.id.pager)).setCurrentItem(2);
		// "android:switcher:<pager id>:2" is the tag FragmentPagerAdapter gives the third page;
		// the wait needs that page's view, exactly one row, and that row's crew id equal to
		// crewId.
		waitFor("t3 with crew " + crewId, () -> {
			Fragment mixed = teams.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
			ListView rows = mixed == null || mixed.getView() == null ? null : (ListView) mixed.getView().findViewById(R.id.team_list_view);
			return rows != null && rows.getCount() == 1 && crewId.equals(((Team) rows.getItemAtPosition(0)).getConfigId());
		});
		click((ListView) teams.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
				.getView().findViewById(R.id.team_list_view), "Tide, 1000 metre");
		// The members screen is built straight from the intent the team list last started, without
		// checking its class.
		ActivityController<TeamMemberListActivity> members = Robolectric.buildActivity(TeamMemberListActivity.class,
				shadowOf(teams).getNextStartedActivity()).setup();
		// The caller reads what Race Crew started from the returned controller.
		members.get().findViewById(R.id.team_member_race_crew).performClick();
		return members;
	}

	@Test
	public void seatCrewByDragAndDropAndSave() throws Exception {
		String token = login("admin@dragons.example", "admin123").getString("access_token");
		// The two flags are static and survive earlier tests, so they are cleared before the
		// screens read them.
		AppController.setFirstCrewCreated(false);
		AppController.setUpdatedTeamMember(false);
		ActivityController<TeamListActivity> list = Robolectric.buildActivity(TeamListActivity.class).setup();
		// Before any crew is saved, t3's row is awaited with the crew id text "null".
		ActivityController<TeamMemberListActivity> members = raceCrewOfT3(list.get(), "null");
		Intent raceCrew = shadowOf(members.get()).getNextStartedActivity();
		assertEquals(BoatConfigaration.class.getName(), raceCrew.getComponent().getClassName());
		BoatConfigaration boat = open(BoatConfigaration.class, raceCrew, 3);
		boat.findViewById(R.id.save_crew).performClick();
		// Saving with an empty name only sets the field's error and sends nothing.
		assertEquals("Please Enter Configuration Name", boat.configurationName.getError().toString());

		// Two drags: the first grid member to seat 1R and another to the front seat; the expected
		// seats below come out as u4 1R and u6 DF.
		drag(boat, boat.gridView1, "Nils Dahl", "1R");
		drag(boat, boat.gridView1, "Peter Lund", "DF");
		boat.configurationName.setText("Race day");
		boat.findViewById(R.id.save_crew).performClick();
		// Saving raises the first-crew flag once the backend answers, so the test waits for it
		// before reading the stored gender.
		waitFor("flags", AppController::getFirstCrewCreated);
		assertEquals("3", AppController.getFirstCrewGender());

		// The saved crew's id is taken from t3's entry in u2's team list, since the screen does
		// not expose it.
		JSONArray teams = new JSONArray(call("GET", "Team/GetTeamsByUser/u2", token, null));
		String id = null;
		for (int i = 0; i < teams.length(); i++)
			if (teams.getJSONObject(i).getString("teamId").equals("t3")) id = teams.getJSONObject(i).getString("crewConfigurationId");
		JSONObject crew = savedCrew(token, id);
		assertEquals("Race day", crew.getString("crewconfigurationname"));
		assertEquals("t3", crew.getString("teamid"));
		assertEquals("u4 1R;u6 DF;", seats(crew));

		// Back: the members screen closes, the Mixed tab reloads, and the team's Race Crew opens the saved crew.
		members.pause().resume();
		// Resuming the members screen after the crew was created finishes it.
		assertTrue(members.get().isFinishing());
		list.pause().resume();
		// With a saved crew id on the row, Race Crew now opens the edit screen instead of a new
		// boat.
		Intent again = shadowOf(raceCrewOfT3(list.get(), id).get()).getNextStartedActivity();
		assertEquals(BoatConfigarationEdit.class.getName(), again.getComponent().getClassName());
		assertFalse(AppController.getFirstCrewCreated());
	}

	@Test
	public void seatRules() throws Exception {
		login("admin@dragons.example", "admin123");
		// No saved crew, Mixed gender "3", a 12-seat boat, and three members expected in the grid.
		BoatConfigaration boat = open(BoatConfigaration.class, teamIntent(BoatConfigaration.class, "", "t3", "3", 12), 3);
		// Cleared so the toast checks below see only what the next drag shows.
		ShadowToast.reset();
		// A left-hand seat warns of a right-side paddler, but seats them; they leave the members grid.
		drag(boat, boat.gridView1, "Nils Dahl", "1L");
		assertEquals("Member is a R paddler", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Nils Dahl"), names(seat(boat, "1L")));
		// Seating updates the data at once, but the drawn texts follow later, so this waits for
		// both grids to redraw.
		waitFor("seat shown", () -> texts(seat(boat, "1L")).contains("Nils Dahl") && !texts(boat.gridView1).contains("Nils Dahl"));
		assertFalse(names(boat.gridView1).contains("Nils Dahl"));
		// One member a seat: the displaced member goes back to the grid; either side suits "B" silently.
		ShadowToast.reset();
		drag(boat, boat.gridView1, "Carl Coach", "1L");
		// A member marked "B" may sit on either side, so no toast is shown.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Carl Coach"), names(seat(boat, "1L")));
		// The displaced member is appended after the remaining grid members.
		assertEquals(List.of("Peter Lund", "Nils Dahl"), names(boat.gridView1));
		// The displaced member shows the plus again, not the tick of a seated member.
		PlayerListAdapter grid = (PlayerListAdapter) boat.gridView1.getAdapter();
		// Row 1 is the displaced member; its tick view must be hidden again.
		assertEquals(View.GONE, grid.getView(1, null, boat.gridView1).findViewById(R.id.view).getVisibility());
		// A row recycled from Peter's for a seated member shows it as a new row does: tick, placeholder and background.
		grid.getList().get(1).setAdded(true);
		// The fresh row is built with no convert view, the reused one by passing row 0's view as
		// the recycled row, so leftover state from row 0 would show as a difference.
		View fresh = grid.getView(1, null, boat.gridView1), reused = grid.getView(1, grid.getView(0, null, boat.gridView1), boat.gridView1);
		for (int id : new int[] {R.id.view, R.id.view1})
			assertEquals(fresh.findViewById(id).getVisibility(), reused.findViewById(id).getVisibility());
		assertEquals(shadowOf(fresh.findViewById(R.id.view).getBackground()).getCreatedFromResId(),
				shadowOf(reused.findViewById(R.id.view).getBackground()).getCreatedFromResId());
		// From seat to seat, and back to the grid.
		drag(boat, seat(boat, "1L"), "Carl Coach", "1R");
		// Moving from seat to seat empties the source seat.
		assertEquals(List.of(), names(seat(boat, "1L")));
		assertEquals(List.of("Carl Coach"), names(seat(boat, "1R")));
		drag(boat, seat(boat, "1R"), "Carl Coach", "grid");
		assertEquals(List.of(), names(seat(boat, "1R")));
		// A member dropped back on the members grid is appended at its end.
		assertEquals(List.of("Peter Lund", "Nils Dahl", "Carl Coach"), names(boat.gridView1));
	}

	@Test
	public void balanceEvensOutTheSides() throws Exception {
		login("admin@dragons.example", "admin123");
		// As CreateRaceCrew opens it for a race of t1.
		Intent intent = new Intent(context(), BoatConfigaration.class).putExtra("raceId", "r1").putExtra("team_id", "t1")
				.putExtra("boatSize", 22).putExtra("raceName", "Spring Regatta").putExtra("TEAM_NAME", "Harbour");
		// Five members are expected in the grid for t1.
		BoatConfigaration boat = open(BoatConfigaration.class, intent, 5);
		String[] left = {"Carl Coach", "Nils Dahl", "Maria Berg", "Olga Falk"};
		// All four are seated on the left, 1L to 4L, so the balance button has a fully one-sided
		// crew to even out.
		for (int i = 0; i < left.length; i++) drag(boat, boat.gridView1, left[i], (i + 1) + "L");
		boat.findViewById(R.id.balance_weight).performClick();
		float diff = 0;
		int seated = 0;
		for (int i = 0; i < boat.mViews.size(); i++)
			for (Member m : ((PlayerListAdapter) boat.mViews.get(i).getAdapter()).getList()) {
				// Even positions of mViews add weight and odd positions subtract it, so diff is
				// one side's total minus the other's.
				diff += i % 2 == 0 ? m.getWeightFloat() : -m.getWeightFloat();
				seated++;
			}
		// 85.5 + 70 against 88 + 61.5 is the best split.
		assertEquals(6f, Math.abs(diff), 0.01f);
		assertEquals(4, seated);
	}

	@Test
	public void editSavedCrew() throws Exception {
		String token = login("admin@dragons.example", "admin123").getString("access_token");
		// As CrewConfigs opens it: only the configuration id.
		BoatConfigarationEdit boat = open(BoatConfigarationEdit.class,
				new Intent(context(), BoatConfigarationEdit.class).putExtra("crew_config_id", "cc1"), 1);
		// The name and seats are loaded from the backend by configuration id alone.
		assertEquals("Training crew", boat.configurationName.getText().toString());
		assertEquals(List.of("Maria Berg"), names(seat(boat, "1L")));
		assertEquals(List.of("Nils Dahl"), names(seat(boat, "1R")));
		assertEquals(List.of("Olga Falk"), names(seat(boat, "2L")));
		assertEquals(List.of("Peter Lund"), names(seat(boat, "DF")));

		drag(boat, boat.gridView1, "Carl Coach", "2R");
		boat.configurationName.setText("Training crew B");
		boat.findViewById(R.id.save_crew).performClick();
		// The save is asynchronous, so the backend is polled until the new name shows; checked
		// exceptions are rethrown as AssertionError because the lambda cannot throw them.
		waitFor("update", () -> {
			try {
				return savedCrew(token, "cc1").getString("crewconfigurationname").equals("Training crew B");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		JSONObject crew = savedCrew(token, "cc1");
		// The added member appears as u2 on 2R between the earlier seats, and the team id is kept.
		assertEquals("u3 1L;u4 1R;u5 2L;u2 2R;u6 DF;", seats(crew));
		assertEquals("t1", crew.getString("teamid"));
	}

	@Test
	public void createRaceOpensBoatForIt() throws Exception {
		String token = login("coach@dragons.example", "coach123").getString("access_token");
		RacesList races = Robolectric.buildActivity(RacesList.class, new Intent(context(), RacesList.class)
				.putExtra("team_id", "t2").putExtra("TEAM_NAME", "Sprint").putExtra("TEAM_GENDER", "1")).setup().get();
		// The menu item must be handled, or clickMenuItem returns false.
		assertTrue(shadowOf(races).clickMenuItem(R.id.new_race));
		CreateRaceCrew create = startNext(races, CreateRaceCrew.class);
		Spinner distance = (Spinner) create.findViewById(R.id.race_distance);
		// The distance spinner offers four choices.
		assertEquals(4, distance.getCount());
		create.findViewById(R.id.save_crew_config).performClick();
		// Saving without a race name only sets the field's error.
		assertEquals("Please Enter Race Name", create.compName.getError().toString());

		create.compName.setText("Autumn Cup");
		create.findViewById(R.id.save_crew_config).performClick();
		waitFor("boat screen", () -> shadowOf(create).peekNextStartedActivity() != null);
		// The newly created race is the first one the backend lists for t2.
		JSONObject race = new JSONArray(call("GET", "DkTeams/t2/dkRace", token, null)).getJSONObject(0);
		assertEquals("Autumn Cup", race.getString("racename"));
		assertEquals("32", race.getString("racedistance"));
		assertEquals("1", race.getString("racegender"));
		BoatConfigaration boat = startNext(create, BoatConfigaration.class);
		// The boat screen receives the id of the race just created.
		assertEquals(race.getString("raceid"), boat.raceId);
		waitFor("team members", () -> boat.playerlist != null && boat.playerlist.size() == 3);

		// A race crew raises no team flag, so a team's members screen still reloads after an edit.
		AppController.setFirstCrewCreated(false);
		boat.configurationName.setText("Cup crew");
		boat.findViewById(R.id.save_crew).performClick();
		// Volley keeps in-flight requests in this private set; an empty set means every request
		// sent so far has been answered.
		Set<?> pending = ReflectionHelpers.getField(AppController.getInstance().getRequestQueue(), "mCurrentRequests");
		waitFor("crew saved", pending::isEmpty);
		// Exactly one crew configuration is stored under the new race.
		assertEquals(1, new JSONArray(call("GET", "DkRaces/" + boat.raceId + "/dkCrewconfiguration", token, null)).length());
		// Saving a race crew must leave the team flag as it was, false here.
		assertFalse(AppController.getFirstCrewCreated());
	}

	@Test
	public void teamRacesCrewsAndSavedCrew() throws Exception {
		login("admin@dragons.example", "admin123");
		RaceTeamListActivity teams = Robolectric.buildActivity(RaceTeamListActivity.class,
				new Intent(context(), RaceTeamListActivity.class).putExtra("user_id", "u1")).setup().get();
		// The row text is the team's name, class, division and boat size as the list renders them.
		click((ListView) teams.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.team_list_view),
				"Harbour  500M Premier Open (22)");
		RacesList races = startNext(teams, RacesList.class);
		click((ListView) races.findViewById(R.id.race_list_view), "Spring Regatta");
		CrewConfigs crews = startNext(races, CrewConfigs.class);
		click((ListView) crews.findViewById(R.id.race_list_view), "Regatta crew");
		BoatConfigarationEdit boat = startNext(crews, BoatConfigarationEdit.class);
		waitFor("saved crew", () -> boat.configurationName.getText().toString().equals("Regatta crew")
				&& names(seat(boat, "1L")).equals(List.of("Nils Dahl")));
		// The back seat grid holds the steerer loaded from the saved crew.
		assertEquals(List.of("Peter Lund"), names(boat.gvBack));

		// Lists that fail to load stop their progress and say so.
		server.failing = "Dk";
		// With server.failing set to "Dk", both list screens built next load while the backend
		// fails those requests.
		ShadowToast.reset();
		View raceProgress = Robolectric.buildActivity(RacesList.class, new Intent(context(), RacesList.class).putExtra("team_id", "t1"))
				.setup().get().findViewById(R.id.progress);
		View crewProgress = Robolectric.buildActivity(CrewConfigs.class, new Intent(context(), CrewConfigs.class).putExtra("raceId", "r1"))
				.setup().get().findViewById(R.id.progress);
		// Both screens have their requests in the shared queue, so waiting for it to empty covers
		// both failures.
		Set<?> pending = ReflectionHelpers.getField(AppController.getInstance().getRequestQueue(), "mCurrentRequests");
		waitFor("failed lists", pending::isEmpty);
		assertEquals(View.GONE, raceProgress.getVisibility());
		assertEquals(View.GONE, crewProgress.getVisibility());
		// Both screens report the failure with the same toast text; the latest one is checked.
		assertEquals("Error While Loading Data, Please Try Later", ShadowToast.getTextOfLatestToast());
	}
}
