/*
 * Tests the profile screen, the photo crop screen, and the member list with its invite form
 * against the in-process backend. Profile tests open ProfileActivity with a user id and one source
 * flag, edit through the options menu, answer the invite dialog, and then check the stored member
 * and whether old or new credentials still log in. Photo tests feed picked or captured JPEGs to
 * ImageCropActivity, pass its result back to the profile, and wait for Picasso to show the
 * uploaded picture. Member list tests select tabs in the pager, search, open profiles and invite a
 * new member; static AppController flags are reset before each test.
 */
package com.zalvivik.dragonking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.fragment.MemberFragment;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.profilePic.ImageCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileMembersTest extends AppTestBase {

	/**
	 * AppController keeps these as static state, so values set by an earlier test would otherwise
	 * change which tab and member the screens start on.
	 */
	@Before
	public void resetFlags() {
		AppController.setProfileTypeMember(false);
		AppController.setProfileTypeCoach(false);
		AppController.setProfileTypeMixed(false);
		AppController.setTabpostion(0);
		AppController.setMemberPostion(0);
	}

	@Test
	public void homeProfileShowsAllThreeTabs() throws Exception {
		login("admin@dragons.example", "admin123");
		// The second extra names the screen the profile was opened from, which changes which
		// fields and branches apply.
		ProfileActivity p = openProfile("u1", "fromMainActivity");
		assertEquals("Alice Admin", p.user_name.getText().toString());
		assertEquals("admin@dragons.example", p.email.getText().toString());
		assertEquals("12/04/1980", p.dateText.getText().toString());
		// Position 0 of the gender spinner is expected for this user.
		assertEquals(0, p.memGender.getSelectedItemPosition());
		// Tab 1 holds weight, position and note, and tab 2 holds club and membership fields.
		android.widget.TabHost tabs = (android.widget.TabHost) p.findViewById(R.id.tabHost);
		tabs.setCurrentTab(1);
		assertEquals("64.0", p.weight.getText().toString());
		assertEquals(View.VISIBLE, p.weight.getVisibility());
		assertEquals(3, p.position.getSelectedItemPosition());
		assertEquals("Club admin", p.note.getText().toString());
		tabs.setCurrentTab(2);
		assertEquals("Harbour Dragons", p.clubName.getText().toString());
		assertEquals("Admin", p.memberTypeText.getText().toString());
		assertEquals("Active", p.memStatusText.getText().toString());
		// a member without date of birth: the date stays empty and the rest is filled
		login("maria@dragons.example", "maria123");
		ProfileActivity other = openProfile("u5", "fromMemberActivity");
		assertEquals("", other.dateText.getText().toString());
		assertEquals("Member", other.memberTypeText.getText().toString());
		// Weight is shown on one's own profile but hidden here.
		assertEquals(View.GONE, other.weight.getVisibility());
	}

	@Test
	public void adminEditsMemberWithNewInviteAndReopenShowsIt() throws Exception {
		login("admin@dragons.example", "admin123");
		ProfileActivity p = openProfile("u3", "fromMemberActivity");
		// Edit mode must be on before the fields are changed and saved.
		menu(p, R.id.action_edit);
		assertTrue(p.isEditting);
		p.phoneNumber.setText("5559999");
		p.email.setText("maria.berg@dragons.example");
		p.memStatus.setSelection(1);
		menu(p, R.id.action_save);
		// Changing another member's e-mail asks whether to send a new invite; Yes sends one.
		answer("Send New Invite", DialogInterface.BUTTON_POSITIVE);
		waitFor("saved", () -> "Profile Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject m = member("u3");
		assertEquals("5559999", m.getString("phoneNumber1"));
		assertEquals("maria.berg@dragons.example", m.getString("email"));
		assertFalse(m.getBoolean("status"));
		// After an invite the old password no longer works, because a new one was issued.
		assertFalse("a new password was sent", canLogIn("maria.berg@dragons.example", "maria123"));
		// A saved member profile raises the member flag so the member list reloads.
		assertTrue(AppController.getProfileTypeMember());
		// a later save, answered No, sends no second invite
		String sent = ReflectionHelpers.<java.util.Map<String, JSONObject>>getField(server, "members").get("u3").getString("password");
		menu(p, R.id.action_edit);
		p.phoneNumber.setText("5558888");
		ShadowToast.reset();
		menu(p, R.id.action_save);
		answer("Send New Invite", DialogInterface.BUTTON_NEGATIVE);
		waitFor("saved again", () -> "Profile Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
		// Answering No keeps the password issued by the first invite.
		assertTrue(canLogIn("maria.berg@dragons.example", sent));
		ProfileActivity again = openProfile("u3", "fromMemberActivity");
		assertEquals("5558888", again.phoneNumber.getText().toString());
		// Selection 1 of the status spinner is stored as inactive and shown as "Inactive" on
		// reopening.
		assertEquals("Inactive", again.memStatusText.getText().toString());
	}

	@Test
	public void memberTypeRuleAndInvitePromptBranches() throws Exception {
		// a coach may not make a member an admin
		login("coach@dragons.example", "coach123");
		ProfileActivity p = openProfile("u4", "fromMemberActivity");
		menu(p, R.id.action_edit);
		// Position 0 of the member type spinner is the admin type, which a coach may not assign.
		p.memberType.setSelection(0);
		menu(p, R.id.action_save);
		assertEquals("You can't edit member type", ShadowToast.getTextOfLatestToast());
		// The refused save leaves the stored role id at 3.
		assertEquals(3, member("u4").getInt("roleId"));
		// another member's new e-mail, answered No: saved, old password kept
		p = openProfile("u4", "fromMemberActivity");
		menu(p, R.id.action_edit);
		p.email.setText("nils.dahl@dragons.example");
		menu(p, R.id.action_save);
		answer("Send New Invite", DialogInterface.BUTTON_NEGATIVE);
		waitFor("saved", () -> "Profile Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
		// Answering No keeps the member's old password valid under the new e-mail.
		assertTrue(canLogIn("nils.dahl@dragons.example", "nils123"));
		// one's own new e-mail: no prompt
		login("maria@dragons.example", "maria123");
		ShadowToast.reset();
		p = openProfile("u3", "fromMainActivity");
		menu(p, R.id.action_edit);
		p.email.setText("maria@harbour.example");
		menu(p, R.id.action_save);
		// Changing one's own e-mail shows no invite dialog; title() answers null when no dialog
		// exists.
		assertNotEquals("Send New Invite", title(ShadowAlertDialog.getLatestAlertDialog()));
		waitFor("saved", () -> "Profile Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(canLogIn("maria@harbour.example", "maria123"));
	}

	@Test
	public void photoFromGalleryIsUploadedAndShown() throws Exception {
		login("maria@dragons.example", "maria123");
		// A second controller is built from the same intent so that it can be recreated below.
		ActivityController<ProfileActivity> rotated = Robolectric.buildActivity(ProfileActivity.class,
				openProfile("u3", "fromMainActivity").getIntent()).setup();
		menu(rotated.get(), R.id.action_edit);
		rotated.get().imageUpBtn.performClick();
		// rotated while the dialog shows: the system restores the dialog for the new activity
		ProfileActivity p = rotated.recreate().get();
		waitFor("profile u3", () -> p.firstName.getText().length() > 0);
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Profile Photo", title(modes));
		// Item 1 of the photo dialog chooses the gallery.
		shadowOf(modes).clickOnItem(1);
		Intent toCrop = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals("action-gallery", toCrop.getStringExtra("ACTION"));
		ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, toCrop).setup().get();
		Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content resolver answers this URI with an 800 by 600 JPEG, so the crop screen can
		// read the picked photo.
		shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(800, 600)));
		shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		String path = shadowOf(crop).getResultIntent().getStringExtra("image-path");
		assertEquals("u3.jpg", new File(path).getName());
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The 800 by 600 picture is saved as a 512 by 512 square named after the user id.
		assertEquals(512, saved.getWidth());
		assertEquals(512, saved.getHeight());

		// The crop result's image path is handed to the profile as if returning from the crop
		// screen.
		shadowOf(p).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		assertEquals(path, p.imPathAfterSelection);
		menu(p, R.id.action_save);
		waitFor("saved", () -> "Profile Updated Successfully".equals(ShadowToast.getTextOfLatestToast()));
		// call() fails unless the backend serves the uploaded photo with a 2xx status.
		call("GET", "File/GetPhoto/u3", null, null);
		assertTrue(member("u3").getString("photo").endsWith("File/GetPhoto/u3"));
		ProfileActivity again = openProfile("u3", "fromMainActivity");
		// Each check moves the main clock on 250 ms, so Picasso's delayed batch delivery can land.
		waitFor("photo on the profile", () -> showsPhoto(again.img_logo));

		// the member list shows it too
		login("admin@dragons.example", "admin123");
		MemberListActivity list = Robolectric.buildActivity(MemberListActivity.class).setup().get();
		// Tab 1 lists members; u3's row is expected first.
		ListView members = listOf(list, 1);
		waitFor("photo in the list", () -> {
			View row = members.getChildAt(0);
			return row != null && showsPhoto((ImageView) row.findViewById(R.id.icon_image));
		});
	}

	@Test
	public void cameraPhotoAndUnreadablePicture() throws Exception {
		// The camera permission is granted so the crop screen starts the capture instead of
		// asking.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// The temp image name decides the file name of the cropped result.
		AppController.setTempImageName("u3.jpg");
		ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class,
				new Intent(context(), ImageCropActivity.class).putExtra("ACTION", "action-camera")).setup().get();
		Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture output is passed as a content URI, not a file path.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		// A 300 by 400 JPEG is written as camera.jpg in the external files directory before the
		// capture result is delivered.
		try (FileOutputStream out = new FileOutputStream(new File(context().getExternalFilesDir(null), "camera.jpg"))) {
			out.write(jpeg(300, 400));
		}
		shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("image-path"));
		// The 300 by 400 capture comes back as a 300 by 300 square.
		assertEquals(300, saved.getWidth());
		assertEquals(300, saved.getHeight());

		crop = Robolectric.buildActivity(ImageCropActivity.class,
				new Intent(context(), ImageCropActivity.class).putExtra("ACTION", "action-gallery")).setup().get();
		Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
		Uri unreadable = Uri.parse("content://media/external/images/media/9");
		// No stream is registered for this URI, so reading the picked photo fails.
		shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unreadable));
		// A failed read ends the crop screen with RESULT_FIRST_USER and an error message extra
		// instead of an image path.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(crop).getResultCode());
		assertEquals("Could not read the photo", shadowOf(crop).getResultIntent().getStringExtra("error_msg"));
	}

	@Test
	public void membersByRoleTabSearchAndRowOpensProfile() throws Exception {
		login("admin@dragons.example", "admin123");
		MemberListActivity list = Robolectric.buildActivity(MemberListActivity.class).setup().get();
		// Tab 1 holds members, tab 2 coaches and tab 3 all six club users.
		assertEquals(List.of("Maria Berg", "Nils Dahl", "Olga Falk", "Peter Lund"), names(listOf(list, 1)));
		assertEquals(List.of("Carl Coach"), names(listOf(list, 2)));
		assertEquals(6, names(listOf(list, 3)).size());

		ListView members = listOf(list, 1);
		// Idling lets the options menu and its search view be created before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		SearchView search = find(list.getWindow().getDecorView(), SearchView.class);
		// The query "OL" in capitals matches a single member, so the filter ignores case.
		search.setQuery("OL", false);
		waitFor("filtered", () -> members.getAdapter().getCount() == 1);
		assertEquals(List.of("Olga Falk"), names(members));
		// A tap on the filtered row opens that member's profile.
		members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
		ProfileActivity p = startNext(list, ProfileActivity.class);
		waitFor("profile", () -> p.firstName.getText().length() > 0);
		assertEquals("Olga Falk", p.user_name.getText().toString());

		// The home button finishes the list.
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(list.isFinishing());
	}

	@Test
	public void inviteFromMemberListWithEmailChecks() throws Exception {
		login("admin@dragons.example", "admin123");
		ActivityController<MemberListActivity> c = Robolectric.buildActivity(MemberListActivity.class).setup();
		MemberListActivity list = c.get();
		// Waits for the members tab to load before the invite is started.
		listOf(list, 1);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_invite));
		// Pausing now lets the resume after the invite trigger the list's reload.
		c.pause();
		AddMemberActivity add = startNext(list, AddMemberActivity.class);
		View invite = add.findViewById(R.id.action_create_member);
		add.firstName.setText("Ingrid");
		add.lastName.setText("Holm");
		invite.performClick();
		// An empty e-mail is refused as required, then a text without "@" as invalid.
		assertEquals("This field is required", add.email.getError().toString());
		add.email.setText("ingrid.example");
		invite.performClick();
		assertEquals("This email address is invalid", add.email.getError().toString());
		add.email.setText("ingrid@dragons.example");
		// Role position 2 and gender position 0 are chosen for the invited member.
		add.roleType.setSelection(2);
		add.memGender.setSelection(0);
		invite.performClick();
		// A successful invite finishes the form and toasts "Invitation sent".
		waitFor("invited", add::isFinishing);
		assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
		c.resume();
		ListView members = listOf(list, 1);
		waitFor("reloaded", () -> names(members).contains("Ingrid Holm"));
		// The new member is stored in club c1 under role id 3.
		String clubMembers = call("GET", "Club/GetClubMembers/c1?RoleId=3", null, null);
		assertTrue(clubMembers.contains("ingrid@dragons.example"));

		// A reload that fails leaves the emptied list, which still takes a tap.
		failedReloadThenTap(c, () -> AppController.setProfileTypeMember(true), "Club/GetClubMembers", members);
	}

	// ---- helpers ----------------------------------------------------------------------------

	private ProfileActivity openProfile(String userId, String from) {
		// The source flag is put as a boolean extra named by the from argument.
		Intent i = new Intent(context(), ProfileActivity.class).putExtra("user_id", userId).putExtra(from, true);
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
		// The profile is ready once the first name has been filled from the backend.
		waitFor("profile " + userId, () -> p.firstName.getText().length() > 0);
		return p;
	}

	private static void menu(Activity a, int id) {
		// Menu handling is called directly with a fake item, without inflating the menu.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static void answer(String title, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the latest dialog does not carry the expected title before its button is
		// pressed.
		assertEquals(title, title(d));
		d.getButton(button).performClick();
	}

	private static String title(AlertDialog d) {
		// Answers null both when no dialog was shown and when the dialog has no title.
		return d == null || shadowOf(d).getTitle() == null ? null : shadowOf(d).getTitle().toString();
	}

	private static JSONObject member(String id) throws Exception {
		// The member record sits under responseData in the backend's reply.
		return new JSONObject(call("GET", "Member/GetMember/" + id, null, null)).getJSONObject("responseData");
	}

	private static boolean canLogIn(String email, String password) throws Exception {
		// call() throws AssertionError on any status outside 2xx, which is taken here as a refused
		// login.
		try {
			call("POST", "Auth/Login", null, new JSONObject().put("email", email).put("password", password).toString());
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/**
	 * A single-colour bitmap of the given size, compressed as JPEG at quality 90.
	 */
	private static byte[] jpeg(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Picasso sets its own drawable only when the photo arrived (placeholder and error are plain).
	 * Its dispatcher delivers in batches after a delay on the clock, so the clock is moved on.
	 */
	private static boolean showsPhoto(ImageView v) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		return v.getDrawable() != null && v.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}

	/** The list of a tab (1 members, 2 coaches, 3 all), once loaded; selects the tab. */
	private static ListView listOf(MemberListActivity a, int section) {
		((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(section - 1);
		// The list is a holder that lets the lambda hand back the found view.
		List<ListView> found = new ArrayList<>();
		waitFor("tab " + section, () -> {
			// Only a MemberFragment whose section_number argument matches, whose view exists and
			// whose list has an adapter counts as loaded.
			for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
				if (f instanceof MemberFragment && f.getArguments().getInt("section_number") == section && f.getView() != null
						&& ((ListView) f.getView()).getAdapter() != null) {
					found.add((ListView) f.getView());
					return true;
				}
			return false;
		});
		return found.get(0);
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		// Counts come from the adapter, so a filtered list answers only the matching members.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((Member) list.getAdapter().getItem(i)).getTitle());
		return out;
	}

	/**
	 * Depth-first search answering the first view of the given type, or null when none is found.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}
}
