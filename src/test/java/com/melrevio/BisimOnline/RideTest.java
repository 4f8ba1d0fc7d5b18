/*
 * Robolectric tests of requesting a car with SearchCar. The request sent to the server carries
 * every trip field, and polling goes on across a pause until a driver accepts. Each reply code
 * leads to its own outcome. Running out of time, hurry and a confirmed back all cancel the request
 * on the server. status() reads a service record from the server so tests can wait for it to show
 * cancelled (status 3).
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Requesting a car now, and cancelling the waiting request. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
	/**
	 * Alert title when no car is found.
	 */
	static final String NO_CAR = "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a";

	ActivityController<CabStart> cab;

	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
		cab = AppDriver.tripReady();
	}

	@Test
	public void theRequestCarriesTheTripAndPollsUntilADriverAccepts() throws Exception {
		((TextView) cab.get().findViewById(R.id.offE)).setText("10");
		ActivityController<SearchCar> search = AppDriver.request(cab);
		// The second line of the server log is the request itself, and each fragment must appear
		// in it. The origin address arrives URL-encoded, the second destination is zeros without
		// one, and the price is the 60000 fare.
		String svr3 = AppDriver.drv("log", "").split("\n")[1];
		for (String field : new String[] {"svr3?fromlat=35.7&fromlng=51.4&weight=&value=&fromAddress=origin+street+%DB%B1", "&tolat=35.76&tolng=51.41",
				"&to2lat=0.0&to2lng=0.0&to2Address=&t=1&price=60000.0&offcode=10&id=1&lastid=0&willback=0&hurry=0&min=n&uu=u1&pp=" + DataService.pp})
			assertTrue(svr3, svr3.contains(field));
		// The countdown starts at two minutes, so after a moment it reads 01:5x.
		Thread.sleep(1500);
		AppDriver.waitFor(() -> AppDriver.text(search.get(), R.id.timerT).startsWith("01:5"));
		// Pausing, stopping and resuming SearchCar must not stop the polling that notices the
		// acceptance.
		search.pause().stop().restart().resume();
		assertEquals("true", AppDriver.drv("accept", "svr=1001&driver=1"));
		AppDriver.waitFor(() -> search.get().isFinishing());
		// Acceptance finishes SearchCar with RESULT_OK and fills the service and driver fields in
		// DataService.
		assertEquals(Activity.RESULT_OK, shadowOf(search.get()).getResultCode());
		assertTrue(DataService.serviceStarted);
		assertEquals(1001, DataService.svrID);
		assertEquals("علی رضایی", DataService.driverName);
		assertEquals("127.0.0.1:8765", DataService.ClientIP);
		// Given that result, CabStart opens the service screen.
		AppDriver.back(cab, true, search.get());
		assertEquals(ServiceActivity.class.getName(), shadowOf(cab.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachReplyCodeLeadsWhereTheCodeSays() throws Exception {
		// For car type 3 the server answers -4 and a driver is assigned at once.
		DataService.carType = 3;
		ActivityController<SearchCar> search = AppDriver.request(cab);
		assertTrue("-4: a driver at once", search.get().isFinishing());
		assertEquals("حسن کریمی", DataService.driverName);
		assertTrue(DataService.serviceStarted);

		DataService.svrID = 0;
		// Reply -2 offers a call; answer(2) dials the support number.
		assertEquals("-2: all busy", "\u0639\u062f\u0645 \u067e\u0627\u0633\u062e\u06af\u0648\u06cc\u06cc", replyTo());
		AppDriver.answer(2);
		assertEquals("tel:02100000000", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
		DataService.carType = 4;
		assertEquals("-1: none in the area", NO_CAR, replyTo());
		// A stale password makes the server fail, shown as reply 0; the real one is put back
		// afterwards.
		String pp = DataService.pp;
		DataService.pp = "stale";
		assertEquals("0: server error", cab.get().getString(R.string.serverErr), replyTo());
		DataService.pp = pp;
		// The new login needs the origin set again before a number that is blocked gets reply -3.
		AppDriver.loggedIn("09120000666");
		DataService.fromLat = 35.70;
		DataService.fromLng = 51.40;
		assertEquals("-3: blocked", "\u0639\u062f\u0645 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc", replyTo());
		AppDriver.answer(1);
	}

	/** SearchCar opened on the trip as it stands: the title of the alert its reply brings. */
	private static String replyTo() throws Exception {
		Robolectric.buildActivity(SearchCar.class).setup();
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		return AppDriver.alertTitle();
	}

	@Test
	public void noDriverInTimeCancelsTheRequestAndSaysSo() throws Exception {
		ActivityController<SearchCar> search = AppDriver.request(cab);
		// Lowering the counter ends the wait early: the no-car alert shows and the server marks
		// the service cancelled.
		search.get().cnt = 5;
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		assertEquals(NO_CAR, AppDriver.alertTitle());
		AppDriver.waitFor(() -> status(1001).contains("\"status\":3"));
	}

	@Test
	public void hurryCancelsRaisesTheFareAndReturns() throws Exception {
		ActivityController<SearchCar> search = AppDriver.request(cab);
		// Confirming hurry cancels the request and finishes SearchCar.
		AppDriver.click(search.get(), R.id.hurryB);
		AppDriver.answer(1);
		assertTrue(search.get().isFinishing());
		search.pause().stop().destroy();
		// Waits for the status poll to end so the checks below see its final effect.
		AppDriver.waitFor(() -> search.get().loadStatusAjanc.getStatus() == AsyncTask.Status.FINISHED);
		// The fare goes up 20 percent: 60000 becomes 72000, and CabStart shows it once the result
		// arrives.
		assertEquals(72000, DataService.finalPrice, 0);
		assertEquals(0, DataService.svrID);
		AppDriver.waitFor(() -> status(1001).contains("\"status\":3"));
		AppDriver.back(cab, true, search.get());
		assertEquals("\u06a9\u0631\u0627\u064a\u0647: 72000 تومان", AppDriver.text(cab.get(), R.id.dollerT));
	}

	@Test
	public void backConfirmedCancelsTheWaitingRequest() throws Exception {
		ActivityController<SearchCar> search = AppDriver.request(cab);
		AppDriver.pressBack(search.get());
		// Answer 2 declines, so SearchCar keeps waiting; only a confirmed back cancels the
		// request.
		AppDriver.answer(2);
		assertFalse(search.get().isFinishing());
		AppDriver.pressBack(search.get());
		AppDriver.answer(1);
		assertTrue(search.get().isFinishing());
		search.pause().stop().destroy();
		assertEquals(0, DataService.svrID);
		AppDriver.waitFor(() -> status(1001).contains("\"status\":3"));
	}

	/**
	 * Wraps the checked exception so the call can be used inside waitFor lambdas.
	 */
	static String status(int svr) {
		try {
			return AppDriver.drv("service", "svr=" + svr);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
