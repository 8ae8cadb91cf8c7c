package com.zalvivik.dragonking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start (README): the launcher activity under Robolectric, pointed at the backend
 * replacement, as a phone's host would start it. Prints the texts the first screen shows and
 * writes its picture to target/first-screen.png. With -Ddk.email and -Ddk.password it then logs in
 * on that screen and shows the home screen the same way (target/home-screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity shown = launcher.findViewById(R.id.drawer_layout) == null
				? startNext(launcher, LoginActivity.class) : launcher;
		System.out.println("== backend " + server.baseUrl());
		show(shown.getWindow().getDecorView(), shown.getClass().getSimpleName(), "first-screen");
		String email = System.getProperty("dk.email");
		if (email == null || !(shown instanceof LoginActivity)) return;
		LoginActivity login = (LoginActivity) shown;
		login.email.setText(email);
		login.password.setText(System.getProperty("dk.password", ""));
		login.findViewById(R.id.login_button).performClick();
		waitFor("the login's answer", () -> ShadowToast.getLatestToast() != null
				|| shadowOf(login).peekNextStartedActivity() != null);
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		Activity home = startNext(login, MainActivity.class);
		waitFor("the account check", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		show(home.getWindow().getDecorView(), "MainActivity", "home-screen");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		show(dialog.getWindow().getDecorView(), "its dialog", "home-dialog");
	}

	private static void show(View root, String title, String picture) throws Exception {
		System.out.println("== " + title);
		for (String text : texts(root)) System.out.println(text);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + picture + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/" + picture + ".png");
	}
}
