/*
 * Drives the app's session screens under Robolectric against the backend reached through the base
 * class's login and call helpers. Each test logs in, either through the login screen or the
 * helper, and then builds an activity and clicks its views. It checks the intents started, the
 * toasts, the field errors and the DKPrefsFile preferences, where the app keeps its session.
 * Helpers read that file, ask the backend directly whether a request is refused, and wait for
 * activity starts that happen later. Steps that depend on background work pass through waitFor
 * before their assertions run.
 */
package com.zalvivik.dragonking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvivik.dragonking.CrashDialog.DialogActivity;
import com.zalvivik.dragonking.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Log in, home and drawer, expiry check, log out, change password, crash dialog. */
public class SessionTest extends AppTestBase {

	private static SharedPreferences prefs() {
		// The assertions below expect the session keys is_login, user_id, role_id, club_id and
		// access_token in this file.
		return context().getSharedPreferences("DKPrefsFile", Activity.MODE_PRIVATE);
	}

	/** Whether the backend refuses the request (a status outside 2xx). */
	private static boolean refused(String path, String token, String body) throws Exception {
		try {
			// Only an AssertionError from call counts as a refusal; any other exception propagates
			// and fails the test.
			call("POST", path, token, body);
			return false;
		} catch (AssertionError e) {
			return true;
		}
	}

	private static String loginBody(String email, String password) throws Exception {
		// Lets a test try a password against Auth/Login directly, without the login screen, after
		// a change of password.
		return new JSONObject().put("email", email).put("password", password).toString();
	}

	/** The intent the activity starts next, waiting for starts made from MainActivity's timer. */
	private static Intent nextStarted(Activity from) {
		// peekNextStartedActivity leaves the intent queued, so the wait consumes nothing;
		// getNextStartedActivity then removes it, and a second nextStarted call waits for a new
		// start.
		waitFor("a started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static void assertStarted(Class<?> expected, Intent intent) {
		// Matches the component's class name, so the intent must be explicit; callers check extras
		// separately.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void logInFromTheLauncher() {
		// With nothing stored in preferences, the launcher is expected to hand off to
		// LoginActivity.
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = startNext(launcher, LoginActivity.class);
		EditText email = login.findViewById(R.id.login_email);
		EditText password = login.findViewById(R.id.login_password);

		// With the password set but the email empty, the click stops at a local field error.
		password.setText("admin123");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("This field is required", email.getError().toString());
		// The always-true condition only lets queued main-looper work run, so the null-toast check
		// that follows also covers a toast posted after the click.
		waitFor("the main looper", () -> true);
		assertNull(ShadowToast.getTextOfLatestToast());

		email.setText("admin@dragons.example");
		password.setText("wrong-password");
		login.findViewById(R.id.login_button).performClick();
		waitFor("the refusal", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password keeps the login screen open and leaves is_login false.
		assertFalse(login.isFinishing());
		assertFalse(prefs().getBoolean("is_login", false));

		password.setText("admin123");
		login.findViewById(R.id.login_button).performClick();
		// The correct password finishes the screen and stores the admin account's ids (u1, role 1,
		// club c1) and a non-empty token.
		waitFor("the login", login::isFinishing);
		assertTrue(prefs().getBoolean("is_login", false));
		assertEquals("u1", prefs().getString("user_id", ""));
		assertEquals("1", prefs().getString("role_id", ""));
		assertEquals("c1", prefs().getString("club_id", ""));
		assertFalse(prefs().getString("access_token", "").isEmpty());
		MainActivity home = startNext(login, MainActivity.class);
		assertTrue(texts(home.findViewById(R.id.container)).containsAll(Arrays.asList("Profile", "Members", "Teams")));
	}

	@Test
	public void homeButtonsAndDrawerOpenTheirScreens() throws Exception {
		// Coach account, stored as user u2.
		login("coach@dragons.example", "coach123");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		home.findViewById(R.id.profile_btn).performClick();
		// Home buttons start their screens at once, so the queue is read directly; drawer items
		// further down go through nextStarted because their starts come from MainActivity's timer.
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertStarted(ProfileActivity.class, profile);
		assertEquals("u2", profile.getStringExtra("user_id"));
		assertTrue(profile.getBooleanExtra("fromMainActivity", false));
		home.findViewById(R.id.member_btn).performClick();
		assertStarted(MemberListActivity.class, shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.teamBtn).performClick();
		assertStarted(TeamListActivity.class, shadowOf(home).getNextStartedActivity());
		// Races only shows a toast, and the null check confirms no activity started.
		home.findViewById(R.id.racesBtn).performClick();
		assertEquals("Coming Soon ...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		ListView drawer = home.findViewById(R.id.drawer_list);
		// Six drawer entries; position 4 is Races, and the header shows the logged-in coach's
		// name.
		assertEquals(6, drawer.getCount());
		assertEquals("Races", drawer.getItemAtPosition(4));
		assertEquals("Carl Coach", ((TextView) home.findViewById(R.id.drawer_user_name)).getText().toString());
		// Position 1 only shows a toast.
		drawer.performItemClick(null, 1, 1);
		assertEquals("Coming soon ...", ShadowToast.getTextOfLatestToast());

		drawer.performItemClick(null, 2, 2);
		// Positions 2, 3 and 4 open change password, the user's own profile and the race team
		// list; the last two carry the user id.
		Intent change = nextStarted(home);
		assertStarted(changePasswordActivity.class, change);
		assertTrue(change.getBooleanExtra("formMainActivity", false));
		drawer.performItemClick(null, 3, 3);
		Intent ownProfile = nextStarted(home);
		assertStarted(ProfileActivity.class, ownProfile);
		assertEquals("u2", ownProfile.getStringExtra("user_id"));
		drawer.performItemClick(null, 4, 4);
		Intent races = nextStarted(home);
		assertStarted(RaceTeamListActivity.class, races);
		assertEquals("u2", races.getStringExtra("user_id"));
	}

	@Test
	public void expiredAccountAndUnknownUserGoBackToLogin() throws Exception {
		login("maria@dragons.example", "maria123");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This account's login is treated by home as expired, so alertDialog appears once the
		// check completes.
		waitFor("the expiry dialog", () -> home.alertDialog.isShowing());
		AlertDialog dialog = home.alertDialog;
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("www.paddle-club.example"));
		// OK finishes home, empties every preference and leads back to login.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the dialog's OK", home::isFinishing);
		assertTrue(prefs().getAll().isEmpty());
		startNext(home, LoginActivity.class);

		login("maria@dragons.example", "maria123");
		// A user id the backend does not know also ends at login with preferences emptied, but
		// without showing the dialog.
		prefs().edit().putString("user_id", "u404").commit();
		MainActivity unknown = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the unknown user's way out", unknown::isFinishing);
		assertFalse(unknown.alertDialog.isShowing());
		assertTrue(prefs().getAll().isEmpty());
		startNext(unknown, LoginActivity.class);
	}

	@Test
	public void logOutFromTheDrawer() throws Exception {
		// The token is kept so the backend can be asked afterwards whether it still accepts it.
		String token = login("admin@dragons.example", "admin123").getString("access_token");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) home.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
		assertStarted(LoginActivity.class, nextStarted(home));
		// The default of true makes this pass only if is_login was written as false or removed.
		assertFalse(prefs().getBoolean("is_login", true));
		// The old token is refused after logging out.
		assertTrue(refused("Auth/ChangePassword", token, "{\"password\":\"admin123\"}"));
	}

	@Test
	public void changePasswordChecksTheFieldsAndSendsTheNewOne() throws Exception {
		login("maria@dragons.example", "maria123");
		// Carries the same extra the drawer sets, so the screen opens as if started from home.
		Intent fromHome = new Intent(context(), changePasswordActivity.class).putExtra("formMainActivity", true);
		changePasswordActivity screen = Robolectric.buildActivity(changePasswordActivity.class, fromHome).setup().get();
		EditText newPassword = screen.findViewById(R.id.new_password);
		EditText confirm = screen.findViewById(R.id.confirm_password);

		// Seven characters fall short of the 8-character minimum and mark the new-password field.
		newPassword.setText("short12");
		confirm.setText("short12");
		screen.findViewById(R.id.change_password_button).performClick();
		assertEquals("Password must have at least 8 characters", newPassword.getError().toString());
		// Both values pass the length check but differ, so the error goes on the confirm field and
		// the screen stays open.
		newPassword.setText("maria2024");
		confirm.setText("maria2025");
		screen.findViewById(R.id.change_password_button).performClick();
		assertEquals("Passwords do not match", confirm.getError().toString());
		assertFalse(screen.isFinishing());

		// Matching values go through: the screen finishes, and the backend then accepts the new
		// password and refuses the old one.
		confirm.setText("maria2024");
		screen.findViewById(R.id.change_password_button).performClick();
		waitFor("the change", () -> "Password Changed successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
		assertFalse(refused("Auth/Login", null, loginBody("maria@dragons.example", "maria2024")));
		assertTrue(refused("Auth/Login", null, loginBody("maria@dragons.example", "maria123")));

		// A token the backend refuses makes the same request fail, and the screen shows its
		// generic retry toast.
		prefs().edit().putString("access_token", "not-a-token").commit();
		changePasswordActivity again = Robolectric.buildActivity(changePasswordActivity.class, fromHome).setup().get();
		((TextView) again.findViewById(R.id.new_password)).setText("maria2026");
		((TextView) again.findViewById(R.id.confirm_password)).setText("maria2026");
		again.findViewById(R.id.change_password_button).performClick();
		waitFor("the failure", () -> "Please try it later".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void crashDialogShowsTheMessageAndCloses() {
		// The class name starts with AppController's name, so the handler is AppController itself
		// or a class nested in it.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
				.startsWith(AppController.class.getName()));
		// As the uncaught-exception handler starts it (the handler itself ends the process).
		Intent intent = new Intent(context(), DialogActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		DialogActivity crash = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		assertEquals("Dragon King has unexpectedly stopped. A report has been sent to the team to fix this issue",
				((TextView) crash.findViewById(R.id.crash_message)).getText().toString());
		// OK finishes the crash screen.
		crash.findViewById(R.id.crash_ok).performClick();
		assertTrue(crash.isFinishing());
	}
}
