/*
 * Robolectric tests of ServiceActivity following a service a driver has accepted. They cover the
 * driver's details and picture, the map markers and route line, driver moves and pickup. They also
 * cover a finish that leads to starActivity's rating and a fresh trip, cancellation by the driver,
 * by the rider and through the agency in server-only mode, calls to the driver and agency, and
 * sharing a tracking link. accepted() and AppDriver.riding() give the starting state, and log()
 * reads the server's request log.
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.geojson.LineString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Following the service, its end, cancelling it, calls and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Title and toast for a cancelled service.
	 */
	static final String CANCELLED = "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f";

	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
	}

	/** Trip ready, a car requested and accepted by driver 1; CabStart has opened the service screen. */
	private static ActivityController<CabStart> accepted() throws Exception {
		// Requests a car, has driver 1 accept, and hands SearchCar's result back so CabStart
		// starts the service screen.
		ActivityController<CabStart> cab = AppDriver.tripReady();
		ActivityController<SearchCar> search = AppDriver.request(cab);
		AppDriver.drv("accept", "svr=1001&driver=1");
		AppDriver.waitFor(() -> search.get().isFinishing());
		AppDriver.back(cab, true, search.get());
		return cab;
	}

	@Test
	public void theDriverIsFollowedOnTheMapWithRouteArrivalAndPickup() throws Exception {
		ActivityController<CabStart> cab = accepted();
		ActivityController<ServiceActivity> service = AppDriver.follow(cab.get());
		ServiceActivity s = service.get();
		// Driver name with code, car, and agency name with phone; the agency call button shows for
		// this agency's phone.
		assertEquals("\u0631\u0627\u0646\u0646\u062f\u0647: علی رضایی    \u06a9\u062f: 101", AppDriver.text(s, R.id.nameT));
		assertEquals("\u062e\u0648\u062f\u0631\u0648: پژو 405  سفید", AppDriver.text(s, R.id.carT));
		assertEquals("آژانس مرکزی 02188776655", AppDriver.text(s, R.id.ajancT));
		assertEquals(View.VISIBLE, s.findViewById(R.id.callAjancB).getVisibility());
		// The driver picture loads as a bitmap, and the map gains the driver marker and the route
		// layer.
		AppDriver.waitFor(() -> ((ImageView) s.findViewById(R.id.driverPic)).getDrawable() instanceof BitmapDrawable);
		AppDriver.waitFor(() -> s.driverM != null && s.mapStyle.getLayer("linelayer") != null);
		assertEquals("pos_from", s.fromM.getIconImage());
		assertEquals(35.76, s.toM.getLatLng().getLatitude(), 1e-9);
		assertEquals(35.702, s.driverM.getLatLng().getLatitude(), 1e-9);
		LineString line = (LineString) ((GeoJsonSource) s.mapStyle.getSource("line-source")).getFeatures().features().get(0).geometry();
		// The route line runs from the driver at longitude 51.402; its sixth point is the origin's
		// 51.40.
		assertEquals(51.402, line.coordinates().get(0).longitude(), 1e-9);
		assertEquals(51.40, line.coordinates().get(5).longitude(), 1e-9);
		AppDriver.waitFor(() -> AppDriver.text(s, R.id.titleT).startsWith("\u062e\u0648\u062f\u0631\u0648 \u062f\u0631 \u0631\u0627\u0647 \u0627\u0633\u062a: "));

		// Moving the driver on the server moves the marker, and driverPosB centres the camera on
		// it.
		AppDriver.drv("move", "driver=1&lat=35.7010&lng=51.4010");
		AppDriver.waitFor(() -> s.driverM.getLatLng().getLatitude() == 35.701);
		AppDriver.click(s, R.id.driverPosB);
		assertEquals(35.701, s.mMap.getCameraPosition().target.getLatitude(), 1e-9);

		// After pickup the cancel button is hidden and a toast reports it.
		AppDriver.drv("pickup", "svr=1001");
		AppDriver.waitFor(() -> s.findViewById(R.id.cancelB).getVisibility() == View.GONE);
		assertEquals("\u0633\u0648\u0627\u0631 \u0634\u062f\u0646 \u0645\u0633\u0627\u0641\u0631 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u0627\u0639\u0644\u0627\u0645 \u0634\u062f", ShadowToast.getTextOfLatestToast());
		service.pause().stop().destroy();
		// Waits for the status task to end after destroy so no poll outlives the test.
		AppDriver.waitFor(() -> s.loadStatus.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void finishedWithAPriceTheRatingReachesTheServerAndTheTripStartsOver() throws Exception {
		ActivityController<CabStart> cab = accepted();
		// Pickup and finish come before the screen opens, so its first poll already sees the
		// finished service at 75000.
		AppDriver.drv("pickup", "svr=1001");
		AppDriver.drv("finish", "svr=1001&price=75000");
		ActivityController<ServiceActivity> service = AppDriver.follow(cab.get());
		AppDriver.waitFor(() -> shadowOf(service.get()).peekNextStartedActivity() != null);
		assertEquals(1001, DataService.starSvrID);
		// Finishing keeps the service id for the rating and clears the trip's origin.
		assertEquals(0, DataService.fromLat, 0);
		ActivityController<starActivity> star = AppDriver.follow(service.get());
		assertEquals("مبلغ سرویس: 75000 تومان", AppDriver.text(star.get(), R.id.priceT));
		((RatingBar) star.get().findViewById(R.id.starR)).setRating(4);
		// The rating of 4 reaches the server's service record.
		AppDriver.click(star.get(), R.id.okB);
		AppDriver.waitFor(() -> star.get().isFinishing());
		assertTrue(AppDriver.drv("service", "svr=1001").contains("\"star\":4"));
		service.pause().resume();
		// Once the rating is done, resuming the service screen finishes it.
		assertTrue(service.get().isFinishing());
		AppDriver.back(cab, false, service.get());
		// CabStart starts over by asking for an origin (type 1).
		assertEquals(1, shadowOf(cab.get()).getNextStartedActivity().getExtras().getInt("type"));
	}

	@Test
	public void cancelledByTheDriverAndAlreadyClosedServices() throws Exception {
		ActivityController<CabStart> cab = accepted();
		AppDriver.drv("cancel", "svr=1001");
		ActivityController<ServiceActivity> service = AppDriver.follow(cab.get());
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		assertEquals(CANCELLED, AppDriver.alertTitle());
		AppDriver.answer(1);
		assertTrue(service.get().isFinishing());

		// Reopening a service the server has already closed gets reply 10 and its alert.
		DataService.svrID = 1001;
		DataService.serviceStarted = true;
		ActivityController<ServiceActivity> again = Robolectric.buildActivity(ServiceActivity.class).setup();
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		assertEquals("res 10", "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a", AppDriver.alertTitle());
		AppDriver.answer(1);
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void cancellingTheRunningService() throws Exception {
		ServiceActivity s = AppDriver.riding().get();
		AppDriver.waitFor(() -> s.driverM != null);
		String pp = DataService.pp;
		// With a stale password the cancel fails with the server error, and the screen stays open.
		DataService.pp = "stale";
		AppDriver.click(s, R.id.cancelB);
		AppDriver.answer(1);
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		assertEquals(s.getString(R.string.serverErr), AppDriver.alertTitle());
		AppDriver.answer(1);
		DataService.pp = pp;
		// An id the server does not know gets the closed-service toast and finishes the screen.
		DataService.svrID = 4242;
		AppDriver.click(s, R.id.cancelB);
		AppDriver.answer(1);
		AppDriver.waitFor(() -> s.isFinishing());
		assertEquals("nosvr: a service the server does not run", "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingThroughTheDriversAgencyInServerOnlyMode() throws Exception {
		ServiceActivity second = AppDriver.riding().get();
		// In server-only mode the cancel goes through the cancel endpoint with the driver id; the
		// server marks status 3 and the local id is cleared.
		DataService.serveronly = true;
		AppDriver.click(second, R.id.cancelB);
		AppDriver.answer(1);
		AppDriver.waitFor(() -> second.isFinishing());
		assertEquals(CANCELLED, ShadowToast.getTextOfLatestToast());
		assertTrue(java.util.Arrays.asList(AppDriver.drv("log", "").split("\n")).contains("cancel?svr=1001&id=1&did=3&uu=u1"));
		assertTrue(AppDriver.drv("service", "svr=1001").contains("\"status\":3"));
		assertEquals(0, DataService.svrID);
	}

	@Test
	public void callingTheDriverAndTheAgencyAndSharingTheLink() throws Exception {
		ServiceActivity s = AppDriver.riding().get();
		AppDriver.waitFor(() -> ((ImageView) s.findViewById(R.id.driverPic)).getDrawable() instanceof BitmapDrawable);
		// Driver code 201 has no picture, so the fallback profile picture is fetched next.
		assertTrue("no picture for code 201: the fallback", log().contains("pi/201.png\npi/profile.png"));
		assertEquals("a 7-digit agency phone is not offered", View.GONE, s.findViewById(R.id.callAjancB).getVisibility());
		DataService.driverMobile = "9123334455";
		// A 10-digit driver number is dialled with a leading 0.
		AppDriver.click(s, R.id.callB);
		assertEquals("tel:09123334455", shadowOf(s).getNextStartedActivity().getData().toString());
		// A 5-digit number is too short, and nothing is dialled.
		DataService.driverMobile = "12345";
		AppDriver.click(s, R.id.callB);
		assertNull("too short", shadowOf(s).getNextStartedActivity());
		DataService.ajancPhone = "2188776655";
		s.callAjancClick(null);
		assertEquals("tel:02188776655", shadowOf(s).getNextStartedActivity().getData().toString());

		DataService.driverMobile = "9123334455";
		// With call_url set, [DR] and [CU] become the driver's and rider's numbers and the URL is
		// requested instead of dialling.
		DataService.call_url = "http://127.0.0.1:8765/mc/cu/call.php?dr=[DR]&cu=[CU]";
		AppDriver.click(s, R.id.callB);
		AppDriver.waitFor(() -> log().contains("call?dr=09123334455&cu=09121234567"));

		// Sharing, once confirmed, wraps the tracking link in a chooser.
		AppDriver.click(s, R.id.shareI);
		AppDriver.answer(1);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith(DataService.senSvrLink + "?id=100111"));
		// Without a service id, sharing only shows an alert.
		DataService.svrID = 0;
		AppDriver.click(s, R.id.shareI);
		assertEquals("\u0627\u0631\u0633\u0627\u0644 \u0644\u064a\u0646\u06a9 \u0631\u062f\u064a\u0627\u0628\u06cc", AppDriver.alertTitle());
	}

	/**
	 * The server's request log, with failures turned into AssertionError for use inside lambdas.
	 */
	private static String log() {
		try {
			return AppDriver.drv("log", "");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
