/*
 * Robolectric tests that bring CabStart to a ready trip through AppDriver, then check the fare
 * shown in R.id.dollerT and kept in DataService.finalPrice on each pricing path: static point
 * prices, straight-line distance, a road route, and a range table. Later tests add the return,
 * hurry, stop and night surcharges, rounding and the loyalty discount, and call calcPrice,
 * calcTotalPrice, getStaticPrice, findNear and showPriceInUI directly. Tests change DataService
 * static fields and then tap dollerT so the fare is worked out again. Every test starts from
 * AppDriver.begin() followed by tripReady().
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Timer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The fare estimate on each pricing path, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FareTest {
	/**
	 * Prefix that begins every expected fare string.
	 */
	static final String FARE = "\u06a9\u0631\u0627\u064a\u0647: ";

	/**
	 * Controller of the CabStart on a ready trip; c is its activity and the one every helper
	 * reads.
	 */
	ActivityController<CabStart> cab;
	CabStart c;

	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
		cab = AppDriver.tripReady();
		c = cab.get();
	}

	/**
	 * Text the activity shows as the fare.
	 */
	private String fare() {
		return AppDriver.text(c, R.id.dollerT);
	}

	/**
	 * Rounds to the nearest 500 the way the app does: 62240 gives 124.48, which becomes 124 and so
	 * 62000, while 62250 gives 124.5, which Math.round turns into 125 and so 62500.
	 */
	private static long toman(double price) {
		return Math.round(price / 500) * 500;
	}

	@Test
	public void staticPointsWithASecondDestinationAddedAndRemoved() throws Exception {
		// On static points the ready trip costs 60000, the same [1-2] price that staticPointRules
		// reads.
		assertEquals(FARE + "60000 تومان", fare());
		AppDriver.click(c, R.id.dest2B);
		// With a third point, the fare is the sum of the [1-2] and [2-3] legs.
		AppDriver.choose(cab, 35.64, 51.30, "third");
		assertEquals("[1-2] and [2-3]", FARE + "180000 تومان", fare());
		AppDriver.click(c, R.id.dest2B);
		// A second tap on dest2B asks before removing the point; answer(1) confirms, and the
		// second destination's latitude goes back to 0.
		AppDriver.answer(1);
		assertEquals(0, DataService.to2Lat, 0);
		assertEquals("removing it recalculates", FARE + "60000 تومان", fare());
		assertEquals(60000, DataService.finalPrice, 0);
	}

	@Test
	public void straightLineAndRangeTable() throws Exception {
		// Static points off and direct calculation on: the distance is the straight line between
		// origin and destination.
		DataService.isStaticPoints = false;
		DataService.directCalc = true;
		AppDriver.click(c, R.id.dollerT);
		Location from = new Location("gps"), to = new Location("gps");
		from.setLatitude(35.70);
		from.setLongitude(51.40);
		to.setLatitude(35.76);
		to.setLongitude(51.41);
		// Location.distanceTo returns metres, so the result is in km.
		double km = from.distanceTo(to) / 1000;
		// The straight line takes 48 seconds per km as its travel time, charged at 600 per minute.
		// On top come a 20000 start and 5000 for each km past 2.
		assertEquals(FARE + toman(20000 + (km - 2) * 5000 + km * 48 * 600 / 60) + " تومان", fare());
		// The tariff at this car type's position is the range table, and the trip length falls in
		// the 5 to 10 km band.
		DataService.carType = 4;
		AppDriver.click(c, R.id.dollerT);
		assertEquals("range -5:100000-10:150000-", FARE + "150000 تومان", fare());
	}

	@Test
	public void roadRouteThroughTheDirectionsService() throws Exception {
		DataService.isStaticPoints = false;
		// With directCalc off, the fare needs the directions service, and a timer shows
		// placeholder fares until it answers.
		AppDriver.click(c, R.id.dollerT);
		Timer running = c.timer;
		assertNotNull("placeholder fares run meanwhile", running);
		AppDriver.click(c, R.id.dollerT);
		assertSame("a second tap starts nothing", running, c.timer);
		AppDriver.click(c, R.id.moreT);
		AppDriver.click(c, R.id.hurryB);
		// Tapping hurry twice turns the surcharge on and off again, so the road formula below
		// carries no hurry share.
		AppDriver.click(c, R.id.hurryB);
		AppDriver.waitFor(() -> c.timer == null && fare().contains("تومان"));
		// Asks the directions service for the same route to get the metres and seconds the app
		// used.
		JSONObject leg = new JSONObject(DataService.postOne("https://maps.googleapis.com/maps/api/directions/json?origin=35.7,51.4&destination=35.76,51.41&sensor=false", "", 0))
				.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
		double km = leg.getJSONObject("distance").getInt("value") / 1000.0;
		double seconds = leg.getJSONObject("duration").getInt("value");
		// Road time is charged at 600 per minute, which is 10 per second.
		String byRoad = FARE + toman(20000 + (km - 2) * 5000 + seconds * 600 / 60) + " تومان";
		assertEquals(byRoad, fare());
		// Real time passes and the main looper runs what is queued; an unchanged fare shows no
		// placeholder tick is still scheduled.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no placeholder timer is left running", byRoad, fare());
		// A tick is queued and the timer is stopped before the looper runs it, so the tick must
		// find the timer gone and leave the fare alone.
		c.myHandler.post(c.myRunnable);
		c.stopTimer();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a tick queued before the timer stopped is dropped", byRoad, fare());
	}

	@Test
	public void returnTripHurryStopNightRoundingAndLoyaltyDiscount() throws Exception {
		AppDriver.click(c, R.id.moreT);
		AppDriver.click(c, R.id.willBackB);
		// A return trip is 1.5 times the 60000 single fare.
		assertEquals(FARE + "90000 تومان", fare());
		AppDriver.click(c, R.id.hurryB);
		// Hurry adds 20 percent: 90000 becomes 108000.
		assertEquals(FARE + "108000 تومان", fare());
		AppDriver.click(c, R.id.minB);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = find(popup.getContentView());
		assertEquals("20 \u062f\u0642\u064a\u0642\u0647", items.getAdapter().getItem(2).toString());
		// List item 2 is the 20-minute stop, so item 1 is the 10-minute one, and it adds 5000.
		items.performItemClick(null, 1, items.getAdapter().getItemId(1));
		// Waits for DataService.minInc to read 0 before checking the fare.
		AppDriver.waitFor(() -> DataService.minInc == 0);
		assertEquals("stop of 10 minutes: +5000", FARE + "113000 تومان", fare());
		// A night surcharge of 10 percent from hour 0 on the first car type covers the current
		// time. 113000 plus 10 percent is 124300, shown rounded to 124500.
		DataService.carTypNightInc[0] = 10;
		DataService.carTypNightStart[0] = 0;
		AppDriver.click(c, R.id.dollerT);
		assertEquals("night +10% then rounded", FARE + "124500 تومان", fare());
		DataService.roundcnt = 100;
		DataService.roundto500 = true;
		AppDriver.click(c, R.id.dollerT);
		assertEquals("124300 rounds to 124500", 124500, DataService.finalPrice, 0);
		// With a 10 percent loyalty discount, 138300 is 124500 / 0.9 = 138333 rounded to the
		// nearest 100 under roundcnt 100, and the discounted 124500 is shown below it.
		DataService.lyoff = 10;
		AppDriver.click(c, R.id.dollerT);
		assertEquals(FARE + "138300 تومان\n10 \u062f\u0631\u0635\u062f \u062a\u062e\u0641\u064a\u0641: 124500 تومان", fare());
	}

	/**
	 * Depth-first search for the first ListView under v. It returns null when there is none, and a
	 * matching child is searched a second time to return its result.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i)) != null)
					return find(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void distanceTariffRules() {
		// First tariff: 10000 to start, 2 km minimum, 3000 per km. Time is 10 per second, so 5 km
		// and 480 s give 10000 + 3 × 3000 + 4800 = 23800.
		DataService.carTypStartPrice[0] = 10000;
		DataService.carTypMinKM[0] = 2;
		DataService.carTypKmPrice[0] = 3000;
		assertEquals(23800, c.calcPrice(5, 480), 1e-9);
		assertEquals("under the minimum distance: start and minutes only", 10000 + 600, c.calcPrice(1, 60), 1e-9);
		// At 20 km every km past the 2-km minimum, all 18 of them, is charged at the extra rate of
		// 4000.
		assertEquals("from extraKm on, the extra rate for all of it", 10000 + 18 * 4000, c.calcPrice(20, 0), 1e-9);
		DataService.carType = 99;
		assertEquals("an unknown car type takes the first tariff", 23800, c.calcPrice(5, 480), 1e-9);
	}

	@Test
	public void rangeTableRules() {
		String bill = "-5:100000-10:150000-50:300000-";
		// Bands include their upper bound: 5 km is still in the 100000 band, and 5.01 km moves to
		// 150000.
		assertEquals(100000, c.calcTotalPrice(5, bill, 0), 0);
		assertEquals(150000, c.calcTotalPrice(5.01, bill, 0), 0);
		assertEquals("beyond the last range", 0, c.calcTotalPrice(51, bill, 0), 0);
		assertEquals("malformed", 0, c.calcTotalPrice(3, "-x:100-", 0), 0);
	}

	@Test
	public void staticPointRules() {
		// Price strings hold [a-b]price pairs, and the pair matches in either order.
		assertEquals(60000, c.getStaticPrice(2, 1), 0);
		assertEquals("[1-2] does not match [1-20]", 0, c.getStaticPrice(1, 20), 0);
		DataService.carType = 3;
		assertEquals("the third price string", 55000, c.getStaticPrice(3, 2), 0);
		DataService.carType = 4;
		assertEquals("no prices for this car type", 0, c.getStaticPrice(1, 2), 0);
		// findNear gives the number of the static point nearest to the location, or 0 when no
		// point is within 8 km.
		assertEquals(2, c.findNear(35.75, 51.41));
		assertEquals("nothing within 8 km", 0, c.findNear(36.5, 52.5));
	}

	@Test
	public void roundingByCurrency() {
		// Rial prices round to 5000: 123456 is 24.69 fives, so it becomes 125000.
		DataService.isrial = true;
		c.showPriceInUI(123456, -1);
		assertEquals("rial rounds to 5000", 125000, DataService.finalPrice, 0);
		DataService.isothercurency = true;
		c.showPriceInUI(123.4, -1);
		assertEquals(123, DataService.finalPrice, 0);
		// getMinIndex maps a stop-duration view id to its index, with -1 for no stop.
		assertEquals(-1, c.getMinIndex(R.id.noStop));
		assertEquals(3, c.getMinIndex(R.id.Stop60));
	}
}
