package com.zalvivik.dragonking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): the launcher activity under Robolectric, pointed at the backend
 * replacement, as a phone's host would start it. Prints the texts the first screen shows and
 * writes its picture to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity shown = launcher.isFinishing() || launcher.findViewById(R.id.drawer_layout) == null
				? startNext(launcher, LoginActivity.class) : launcher;
		waitFor("the first screen", () -> true);
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName() + " (backend " + server.baseUrl() + ")");
		for (String text : texts(root)) System.out.println(text);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/first-screen.png");
	}
}
