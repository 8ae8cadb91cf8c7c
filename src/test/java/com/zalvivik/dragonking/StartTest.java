package com.zalvivik.dragonking;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void launcherWithEmptyPreferencesShowsLoginScreen() {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = startNext(launcher, LoginActivity.class);
		assertNotNull(login.findViewById(R.id.login_email));
	}
}
