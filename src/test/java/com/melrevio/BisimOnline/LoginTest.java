/*
 * Robolectric tests of logging in. A mobile number logs in, the server's settings fill DataService
 * static fields, and CabStart then asks for an origin. An empty number is refused locally, a
 * number the server rejects shows the server error and keeps LoginActivity open, and pressing back
 * before logging in closes the whole app.
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
	}

	@Test
	public void aNumberLogsInAndTheSettingsFillDataService() throws Exception {
		// Leaves a logged-in CabStart with no origin chosen yet.
		ActivityController<CabStart> cab = AppDriver.loggedIn();
		assertTrue(DataService.loggedIn);
		assertEquals("1", DataService.idS);
		assertEquals("u1", DataService.uu);
		assertTrue(DataService.pp.length() > 0);
		assertEquals(AppDriver.MOBILE, DataService.Mobile);
		assertEquals("تومان", DataService.moneyStr);
		// Car type ids {1, 3, 4} put type 4 at index 2, so totalPrice[2] is the range table that
		// car type 4 uses in the fare tests.
		assertArrayEquals(new int[] {1, 3, 4}, DataService.carTypIds);
		assertEquals("-5:100000-10:150000-50:300000-", DataService.totalPrice[2]);
		// One price for each of the four stop durations. The first, 5000, is the 10-minute stop
		// added in the fare tests.
		assertArrayEquals(new int[] {5000, 9000, 16000, 22000}, DataService.minPrices);
		assertEquals(3, DataService.ourpointLocs.size());
		// The second static point carries 2 in its speed field.
		assertEquals(2, Math.round(DataService.ourpointLocs.get(1).getSpeed()));
		assertEquals("[1-2]70000[1-3]95000", DataService.prices.get(1));
		assertTrue(DataService.payURL.endsWith("/mc/cu/pay.php"));
		// Hurry surcharge in percent, the 20 percent seen in the fare tests.
		assertEquals(20, DataService.hurryInc);
		// logged in with no origin yet: CabStart opens the origin picker
		Intent next = shadowOf(cab.get()).getNextStartedActivity();
		assertEquals(Choose.class.getName(), next.getComponent().getClassName());
		// Type 1 asks Choose for the origin.
		assertEquals(1, next.getExtras().getInt("type"));
	}

	@Test
	public void anEmptyNumberIsRefusedAndABadOneGetsTheServerError() throws Exception {
		ActivityController<LoginActivity> login = AppDriver.follow(AppDriver.launch().get());
		// Tapping login with the field empty is refused without reaching the server; answer(1)
		// closes the alert.
		AppDriver.click(login.get(), R.id.loginB);
		assertEquals("شماره موبایل: لطفا شماره موبایل خود را وارد کنید", AppDriver.alertText());
		AppDriver.answer(1);
		((TextView) login.get().findViewById(R.id.mobileE)).setText("12");
		// A number the server rejects brings the server error as the alert, made of the serverErr
		// title and the serverErrFull text.
		AppDriver.click(login.get(), R.id.loginB);
		AppDriver.waitFor(() -> AppDriver.alertText() != null);
		assertEquals(login.get().getString(R.string.serverErr) + ": " + login.get().getString(R.string.serverErrFull), AppDriver.alertText());
		assertFalse(DataService.loggedIn);
		assertFalse(login.get().isFinishing());
	}

	@Test
	public void backWithoutLoggingInClosesTheApp() throws Exception {
		ActivityController<CabStart> cab = AppDriver.launch();
		ActivityController<LoginActivity> login = AppDriver.follow(cab.get());
		// Back on the login screen finishes it with result code 1.
		AppDriver.pressBack(login.get());
		assertTrue(login.get().isFinishing());
		assertEquals(1, shadowOf(login.get()).getResultCode());
		// Handing that result back to CabStart makes CabStart finish too.
		AppDriver.back(cab, true, login.get());
		assertTrue(cab.get().isFinishing());
	}
}
