/*
 * Launches the app twice and checks what the first launch starts and stores, and that the second
 * does not repeat it. The location permission and a last known GPS fix are set before launching,
 * because the test then expects that fix's latitude in DataService.myLat and one location-update
 * listener. The shortcut broadcasts are counted across both launches by shortcuts.
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starting the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
	}

	@Test
	public void launchAddsTheShortcutOnceStartsLocationAndOpensLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AppController);
		// Must come before the launch: the test reads the result of the app's start-up, and that
		// start-up can only see a permission and fix already in place.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.71);
		here.setLongitude(51.41);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		CabStart cab = AppDriver.launch().get();
		ShadowActivity.IntentForResult login = shadowOf(cab).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.requestCode);
		assertEquals(35.71, DataService.myLat, 1e-9);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		assertEquals(1, shortcuts(app));
		assertTrue(DataService.settings.getBoolean("shAdded", false));

		AppDriver.launch();
		assertEquals("the shortcut is asked for once", 1, shortcuts(app));
	}

	/**
	 * Counts the broadcasts that carry the launcher's install-shortcut action. The count covers
	 * every broadcast the application has sent so far in the test, so the first and second launch
	 * add to the same total.
	 */
	private static int shortcuts(Application app) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT"))
				n++;
		return n;
	}
}
