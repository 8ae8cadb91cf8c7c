package com.zalvivik.dragonking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement, started once per sandbox on a
 * free loopback port; DKGlobal reads its address from the system property dk.base_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final BackendServer server = startServer();

	private static BackendServer startServer() {
		try {
			BackendServer s = BackendServer.start(0);
			System.setProperty("dk.base_url", s.baseUrl());
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetServer() {
		server.reset();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs in through the backend and leaves the preferences that LoginActivity leaves. */
	protected static JSONObject login(String email, String password) throws Exception {
		JSONObject body = new JSONObject();
		body.put("email", email);
		body.put("password", password);
		JSONObject reply = new JSONObject(call("POST", "Auth/Login", null, body.toString()));
		LoginActivity.storeLogin(context(), reply);
		return reply;
	}

	/** Sends one request to the backend and answers its body; fails on a status outside 2xx. */
	protected static String call(String method, String path, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (c.getResponseCode() / 100 != 2) throw new AssertionError(path + " answered " + c.getResponseCode());
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Runs the main looper until the condition holds, while Volley's threads talk to the backend. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Resumes the screen with the given path failing, for the reload its raised flag asks, and taps the list once the error shows. */
	protected static void failedReloadThenTap(ActivityController<?> screen, Runnable raiseFlag, String failingPath, View list) {
		screen.pause();
		raiseFlag.run();
		server.failing = failingPath;
		screen.resume();
		waitFor("the error", () -> "Error While Loading Data, Please Try Later".equals(ShadowToast.getTextOfLatestToast()));
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) throw new AssertionError("no activity started from " + from);
		if (!expected.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("started " + next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The texts of the visible text views under the given view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			if (t.getText().length() > 0) out.add(t.getText().toString());
			else if (t.getHint() != null) out.add("[" + t.getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
