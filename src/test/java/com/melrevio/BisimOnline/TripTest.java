/*
 * Drives CabStart and its Choose and Reserve screens through AppDriver, setting the static fields
 * of DataService directly to place the user and the chosen points. A picker is reached by
 * following what CabStart starts next, and it is handed back with AppDriver.back. The type extra
 * on those starts is asserted as 2 for the destination and 3 for the second destination. Type 1 is
 * asserted once both origin and destination are cleared. Map-dependent checks wait for mMap,
 * because the map arrives through a callback posted to the main thread.
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Choosing points, trip details, starting over and leaving, and reserving. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
	/**
	 * The expected fare label in both tests where a destination picker is closed with noDestB. It
	 * is kept as escapes and compared as a whole, so any change to that text must be made here as
	 * well.
	 */
	static final String BY_TARIFF = "\u06a9\u0631\u0627\u064a\u0647: \u0628\u0631\u0627\u0628\u0631 \u062a\u0639\u0631\u0641\u0647";

	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
	}

	@Test
	public void choosingOriginCarTypeDestinationAndNoSecondDestination() throws Exception {
		ActivityController<CabStart> cab = AppDriver.loggedIn();
		// Set after login but before the origin picker opens, since the picker's camera is
		// expected to start at this position.
		DataService.myLat = 35.701;
		DataService.myLng = 51.401;
		ActivityController<Choose> origin = AppDriver.follow(cab.get());
		// mMap is set only by the posted map callback, so the camera can be read once this wait
		// succeeds.
		AppDriver.waitFor(() -> origin.get().mMap != null);
		assertEquals(35.701, origin.get().mMap.getCameraPosition().target.getLatitude(), 1e-9);
		assertEquals(View.GONE, origin.get().findViewById(R.id.noDestB).getVisibility());
		((Spinner) origin.get().findViewById(R.id.carS)).setSelection(1);
		((TextView) origin.get().findViewById(R.id.adrE)).setText("origin street 1");
		AppDriver.click(origin.get(), R.id.okB);
		assertEquals(35.701, DataService.fromLat, 1e-9);
		assertEquals("origin street 1", DataService.fromAddress);
		// Selecting position 1 of the car spinner is expected to store car type 3.
		assertEquals(3, DataService.carType);
		// After okB the map snapshot is kept in svrBm. CabStart later shows this very bitmap, as
		// the assertSame check below requires.
		assertNotNull(DataService.svrBm);
		// The flag given to back is false after every picker and true only after Reserve has
		// finished with RESULT_OK.
		AppDriver.back(cab, false, origin.get());

		// Clearing myLat leaves no current position, so the destination picker must fall back to
		// the toLat and toLng stored here.
		DataService.myLat = 0;
		DataService.toLat = 35.76;
		DataService.toLng = 51.41;
		ActivityController<Choose> dest = AppDriver.follow(cab.get());
		assertEquals(2, dest.get().type);
		AppDriver.waitFor(() -> dest.get().mMap != null);
		assertEquals("without a position, the point already chosen", 35.76, dest.get().mMap.getCameraPosition().target.getLatitude(), 1e-9);
		// The car spinner is hidden on the destination picker, while noDestB, hidden on the origin
		// picker, is used on the destination pickers.
		assertEquals(View.GONE, dest.get().findViewById(R.id.carS).getVisibility());
		AppDriver.click(dest.get(), R.id.okB);
		AppDriver.back(cab, false, dest.get());
		assertEquals(35.76, DataService.toLat, 1e-9);
		assertSame(DataService.svrBm, ((BitmapDrawable) ((ImageView) cab.get().findViewById(R.id.mapI)).getDrawable()).getBitmap());

		// dest2B opens a third picker (type 3). Pressing noDestB there must store "-" as
		// to2Address.
		AppDriver.click(cab.get(), R.id.dest2B);
		ActivityController<Choose> dest2 = AppDriver.follow(cab.get());
		assertEquals(3, dest2.get().type);
		AppDriver.click(dest2.get(), R.id.noDestB);
		assertEquals("-", DataService.to2Address);
		AppDriver.back(cab, false, dest2.get());
		assertEquals(BY_TARIFF, AppDriver.text(cab.get(), R.id.dollerT));
	}

	@Test
	public void noDestinationStoresTheDashThatCabStartChecks() throws Exception {
		ActivityController<CabStart> cab = AppDriver.loggedIn();
		AppDriver.choose(cab, 35.70, 51.40, "origin");
		ActivityController<Choose> dest = AppDriver.follow(cab.get());
		AppDriver.click(dest.get(), R.id.noDestB);
		AppDriver.back(cab, false, dest.get());
		assertEquals("-", DataService.toAddress);
		assertNull("CabStart shows the trip instead of asking again", shadowOf(cab.get()).getNextStartedActivity());
		assertEquals(BY_TARIFF, AppDriver.text(cab.get(), R.id.dollerT));
	}

	@Test
	public void tripDetailsAreKeptAcrossScreensAndTheMotorPanelFollowsTheCarType() throws Exception {
		// tripReady leaves a trip whose origin latitude is 35.70 and destination latitude is
		// 35.76, as the back test below relies on.
		ActivityController<CabStart> cab = AppDriver.tripReady();
		CabStart c = cab.get();
		assertEquals(View.GONE, c.findViewById(R.id.moreMotorT).getVisibility());
		((TextView) c.findViewById(R.id.adrE)).setText("gate 2");
		((TextView) c.findViewById(R.id.weightE)).setText("40");
		((TextView) c.findViewById(R.id.valueE)).setText("900");
		// Typing in the address field updates DataService.fromAddress at once, without any confirm
		// step.
		assertEquals("gate 2", DataService.fromAddress);
		// carType is changed behind the screen, and the pause and resume cycle is what must
		// refresh the motor panel label. The typed field values must survive that cycle.
		DataService.carType = 3;
		cab.pause().resume();
		assertEquals("gate 2", AppDriver.text(c, R.id.adrE));
		assertEquals("40", AppDriver.text(c, R.id.weightE));
		assertEquals("900", AppDriver.text(c, R.id.valueE));
		assertEquals("\u0645\u0634\u062e\u0635\u0627\u062a \u06a9\u0627\u0644\u0627", AppDriver.text(c, R.id.moreMotorT));
		// moreT opens filtterL with the motor panel still closed, and moreMotorT then opens the
		// motor panel.
		AppDriver.click(c, R.id.moreT);
		assertEquals(View.VISIBLE, c.findViewById(R.id.filtterL).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.filtterMotorL).getVisibility());
		AppDriver.click(c, R.id.moreMotorT);
		assertEquals(View.VISIBLE, c.findViewById(R.id.filtterMotorL).getVisibility());
		AppDriver.pressBack(c);
		assertEquals("back closes the panel first", View.GONE, c.findViewById(R.id.filtterMotorL).getVisibility());
		// No alert may appear here, unlike a back press on the trip itself in the next test.
		assertNull(AppDriver.alertText());
		// With car type 4 the panel label must change to the second escaped text.
		DataService.carType = 4;
		cab.pause().resume();
		assertEquals("\u0645\u0634\u062e\u0635\u0627\u062a \u0628\u0627\u0631", AppDriver.text(c, R.id.moreMotorT));
	}

	@Test
	public void backAsksThenClearsTheDestinationAndReopensItsPicker() throws Exception {
		ActivityController<CabStart> cab = AppDriver.tripReady();
		// Back on a ready trip raises a two-choice alert. Answer 2 keeps the destination. Answer 1
		// clears toLat and toAddress but keeps the origin, and CabStart then starts the
		// destination picker.
		AppDriver.pressBack(cab.get());
		AppDriver.answer(2);
		assertEquals(35.76, DataService.toLat, 1e-9);
		AppDriver.pressBack(cab.get());
		AppDriver.answer(1);
		assertEquals(0, DataService.toLat, 0);
		assertEquals("", DataService.toAddress);
		assertEquals(35.70, DataService.fromLat, 1e-9);
		Intent next = shadowOf(cab.get()).getNextStartedActivity();
		assertEquals(2, next.getExtras().getInt("type"));
	}

	@Test
	public void withNoOriginBackTwiceLeavesTheApp() throws Exception {
		ActivityController<CabStart> cab = AppDriver.loggedIn();
		ActivityController<Choose> first = AppDriver.follow(cab.get());
		// With no origin chosen, the first time a picker is left, CabStart only shows the escaped
		// toast and stays open. The second time, left here through backB, CabStart is finishing.
		AppDriver.pressBack(first.get());
		AppDriver.back(cab, false, first.get());
		assertFalse(cab.get().isFinishing());
		assertEquals("\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u064a\u062f", ShadowToast.getTextOfLatestToast());
		ActivityController<Choose> second = AppDriver.follow(cab.get());
		AppDriver.click(second.get(), R.id.backB);
		AppDriver.back(cab, false, second.get());
		assertTrue(cab.get().isFinishing());
	}

	@Test
	public void reservingSendsTheTripWithTheTimeAndClearsIt() throws Exception {
		ActivityController<CabStart> cab = AppDriver.tripReady();
		// reserveB starts Reserve. DatePicker counts months from 0, so the month 0 set below must
		// reach the server as 01.
		AppDriver.click(cab.get(), R.id.reserveB);
		ActivityController<Reserve> reserve = AppDriver.follow(cab.get());
		((DatePicker) reserve.get().findViewById(R.id.dateP)).updateDate(2027, 0, 5);
		((TimePicker) reserve.get().findViewById(R.id.timeP)).setCurrentHour(8);
		((TimePicker) reserve.get().findViewById(R.id.timeP)).setCurrentMinute(30);
		// A wrong pp makes the server refuse the first reserve call before any trip is created.
		// Reserve must then show the serverErr alert and stay open. The real pp is restored before
		// the second try.
		String pp = DataService.pp;
		DataService.pp = "stale";
		AppDriver.click(reserve.get(), R.id.okB);
		AppDriver.waitFor(() -> AppDriver.alertText() != null);
		assertEquals(reserve.get().getString(R.string.serverErr) + ": " + reserve.get().getString(R.string.serverErrFull), AppDriver.alertText());
		AppDriver.answer(1);
		DataService.pp = pp;
		AppDriver.click(reserve.get(), R.id.okB);
		AppDriver.waitFor(() -> reserve.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reserve.get()).getResultCode());
		// The refused call took no id, and nextId starts at 1000 and is raised before use, so this
		// reservation is service 1001.
		String service = AppDriver.drv("service", "svr=1001");
		assertTrue(service, service.contains("reserve 2027-01-05 08:30"));
		// The server's call log holds the request body, so the fare the app sent can be checked as
		// price=60000.0.
		assertTrue(AppDriver.drv("log", ""), AppDriver.drv("log", "").contains("price=60000.0"));
		// After Reserve's RESULT_OK, CabStart must clear both points and ask for a new origin
		// (type 1).
		AppDriver.back(cab, true, reserve.get());
		assertEquals(0, DataService.fromLat, 0);
		assertEquals(0, DataService.toLat, 0);
		assertEquals(1, shadowOf(cab.get()).getNextStartedActivity().getExtras().getInt("type"));
	}
}
