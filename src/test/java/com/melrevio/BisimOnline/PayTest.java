/*
 * Robolectric tests of paying for a running service and of the balance report. ServiceActivity's
 * pay panel shows the balance and the price after any discount code. It then charges the account,
 * pays from the balance, or sends the amount to the payment page, either in PayActivity's WebView
 * or in a browser when DataService.payinternal is off. BalanceActivity lists payments with a
 * success-only filter and its own top-up form. AppDriver.drv changes the server's records between
 * steps, and panels must be reopened to load them.
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Paying for the service, and the balance and payment report. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Alert title for an amount that is refused.
	 */
	static final String WRONG_AMOUNT = "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a";

	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
	}

	/**
	 * Types an amount into the pay panel and taps the pay button.
	 */
	private static void enter(ServiceActivity s, String amount) {
		((TextView) s.findViewById(R.id.priceE)).setText(amount);
		AppDriver.click(s, R.id.paydueB);
	}

	private static void openPanel(ServiceActivity s) throws Exception {
		// The panel must start hidden, so each call also checks that the step before closed it.
		assertEquals(View.GONE, s.findViewById(R.id.payStartL).getVisibility());
		AppDriver.click(s, R.id.payB);
		AppDriver.waitFor(() -> s.findViewById(R.id.payStartL).getVisibility() == View.VISIBLE);
	}

	@Test
	public void chargeWithAPercentDiscountThenPayFromTheBalance() throws Exception {
		// Discount code 10 takes 10 percent off the 30000 service price, which gives 27000.
		ActivityController<ServiceActivity> service = AppDriver.riding("10");
		ServiceActivity s = service.get();
		openPanel(s);
		assertTrue(AppDriver.text(s, R.id.balancaL).endsWith("\u0628\u0627 \u0627\u0639\u0645\u0627\u0644 \u062a\u062e\u0641\u064a\u0641 : 27000 تومان"));
		// With nothing in the balance, the button offers to charge the account.
		assertEquals("short balance: charge", "\u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628", AppDriver.text(s, R.id.paydueB));
		enter(s, "500");
		assertEquals(WRONG_AMOUNT, AppDriver.alertTitle());
		AppDriver.answer(1);
		enter(s, "15000");
		ActivityController<PayActivity> pay = AppDriver.follow(s);
		// The page gets ten times the 15000 typed, along with the user id, t=2 and the service id.
		assertEquals(DataService.payURL + "?p=150000.0&id=1&t=2&svr=1001",
				shadowOf((WebView) pay.get().findViewById(R.id.webV)).getLastLoadedUrl());
		AppDriver.click(pay.get(), R.id.backB);
		// Coming back to the service screen hides the panel.
		service.pause().resume();
		assertEquals("coming back hides the panel", View.GONE, s.findViewById(R.id.payStartL).getVisibility());

		AppDriver.drv("credit", "id=1&v=50000");
		openPanel(s);
		// After a 50000 credit, the panel offers the whole discounted 27000, and paying it from
		// the balance succeeds.
		assertEquals("27000", AppDriver.text(s, R.id.priceE));
		AppDriver.click(s, R.id.paydueB);
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		assertEquals("\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0648\u0641\u0642", AppDriver.alertTitle());
		AppDriver.answer(1);
		assertTrue(AppDriver.drv("service", "svr=1001").contains("\"paid\":27000.0"));
		openPanel(s);
		// Only 50000 - 27000 = 23000 is left, so paying 25000 from the balance is refused as too
		// little.
		enter(s, "25000");
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		assertEquals("\u0645\u0648\u062c\u0648\u062f \u0646\u0627\u06a9\u0627\u0641\u06cc", AppDriver.alertTitle());
	}

	@Test
	public void fixedDiscountAndDirectPayThroughTheBrowser() throws Exception {
		// Code 20 takes a fixed 5000 off, so the 30000 service costs 25000.
		ServiceActivity s = AppDriver.riding("20").get();
		DataService.directpay = true;
		DataService.payinternal = false;
		openPanel(s);
		AppDriver.click(s, R.id.paydueB);
		// With directpay on, the pay button opens the page straight in a browser with ten times
		// the 25000 due, t=3 and the driver id.
		assertEquals("nothing paid yet", DataService.payURL + "?p=250000.0&id=1&t=3&did=3&svr=1001", shadowOf(s).getNextStartedActivity().getDataString());
		DataService.directpay = false;
		AppDriver.pressBack(s);
		AppDriver.drv("credit", "id=1&v=30000");
		openPanel(s);
		assertEquals("30000 less 5000", "25000", AppDriver.text(s, R.id.priceE));
		// Pays 10000 of the 25000 from the 30000 credit.
		enter(s, "10000");
		AppDriver.waitFor(() -> AppDriver.alertTitle() != null);
		AppDriver.answer(1);
		DataService.directpay = true;
		openPanel(s);
		// Only the 15000 left unpaid is offered next.
		assertEquals("what is left", "15000", AppDriver.text(s, R.id.priceE));
		AppDriver.click(s, R.id.paydueB);
		Intent browser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(DataService.payURL + "?p=150000.0&id=1&t=3&did=3&svr=1001", browser.getDataString());
	}

	@Test
	public void theReportItsFilterAndATopUp() throws Exception {
		ServiceActivity s = AppDriver.riding().get();
		openPanel(s);
		assertEquals("no discount code", "\u0645\u0648\u062c\u0648\u062f\u06cc : 0 تومان\n\u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0633\u0631\u0648\u064a\u0633 : 30000 تومان",
				AppDriver.text(s, R.id.balancaL));
		// After a 50000 credit and a 20000 payment for service 1001, the balance is 30000. Opening
		// the payment page once adds a 15000 payment that shows up only when failures are listed.
		AppDriver.drv("credit", "id=1&v=50000");
		assertEquals("true", DataService.post("setpay", "id=1&v=20000&svr=1001", 0));
		try (InputStream page = new URL(DataService.payURL + "?p=150000.0&id=1&t=2").openStream()) {
			page.readAllBytes();
		}
		ActivityController<BalanceActivity> balance = Robolectric.buildActivity(BalanceActivity.class).setup();
		BalanceActivity b = balance.get();
		AppDriver.waitFor(() -> AppDriver.text(b, R.id.balanceT).length() > 0);
		assertEquals("موجودی شما : 30000 تومان", AppDriver.text(b, R.id.balanceT));
		ListView list = (ListView) b.findViewById(R.id.list);
		// By default only successful payments are listed: the payment for the service and the
		// credit.
		assertEquals("paid only", 2, list.getAdapter().getCount());
		View setpay = list.getAdapter().getView(0, null, list);
		assertEquals("-20000 تومان", AppDriver.text(setpay, R.id.priceT));
		// Money paid out is shown negative and in red, with the service id as its reference.
		assertEquals(Color.RED, ((TextView) setpay.findViewById(R.id.priceT)).getCurrentTextColor());
		assertEquals("svr1001", AppDriver.text(setpay, R.id.refT));
		assertTrue(AppDriver.text(setpay, R.id.dateT).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d(:\\d\\d)?"));
		assertEquals("پرداخت نقدی", AppDriver.text(list.getAdapter().getView(1, null, list), R.id.refT));
		// The filter toggle also lists the failed page payment, which then comes first.
		AppDriver.click(b, R.id.onlySucT);
		AppDriver.waitFor(() -> list.getAdapter().getCount() == 3);
		View failed = list.getAdapter().getView(0, null, list);
		assertEquals("وضعيت : ناموفق", AppDriver.text(failed, R.id.statusT));
		assertEquals("ناموفق", AppDriver.text(failed, R.id.refT));
		assertEquals("15000 تومان", AppDriver.text(failed, R.id.priceT));

		AppDriver.click(b, R.id.payb);
		// The top-up form opens with 20000 filled in.
		assertEquals("20000", AppDriver.text(b, R.id.priceE));
		((TextView) b.findViewById(R.id.priceE)).setText("5");
		AppDriver.click(b, R.id.bottonB2);
		assertEquals(WRONG_AMOUNT, AppDriver.alertTitle());
		AppDriver.answer(1);
		((TextView) b.findViewById(R.id.priceE)).setText("15000");
		AppDriver.click(b, R.id.bottonB2);
		// In internal mode the top-up opens an activity given the page URL as its "url" extra.
		assertEquals(DataService.payURL + "?p=150000.0&id=1&t=2", shadowOf(b).getNextStartedActivity().getStringExtra("url"));
		// Back closes the form and shows the list again.
		AppDriver.pressBack(b);
		assertEquals("back closes the form", View.GONE, b.findViewById(R.id.payStartL).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		DataService.payinternal = false;
		AppDriver.click(b, R.id.payb);
		AppDriver.click(b, R.id.bottonB2);
		assertEquals(Intent.ACTION_VIEW, shadowOf(b).getNextStartedActivity().getAction());
		AppDriver.drv("credit", "id=1&v=7000");
		// Resuming reloads the balance, which is 37000 after a 7000 credit, and closes the open
		// form.
		balance.pause().resume();
		AppDriver.waitFor(() -> AppDriver.text(b, R.id.balanceT).equals("موجودی شما : 37000 تومان"));
		assertEquals("coming back closes the form and reloads", View.GONE, b.findViewById(R.id.payStartL).getVisibility());
	}

	@Test
	public void choosesBalanceButtonShowsTheMessageWhenThereIsNothing() throws Exception {
		// From Choose's balance button, with no payments at all, the message is shown and the list
		// is hidden.
		ActivityController<CabStart> cab = AppDriver.loggedIn();
		Choose choose = AppDriver.<Choose>follow(cab.get()).get();
		AppDriver.click(choose, R.id.balanceB);
		BalanceActivity b = AppDriver.<BalanceActivity>follow(choose).get();
		AppDriver.waitFor(() -> AppDriver.text(b, R.id.balanceT).length() > 0);
		assertEquals(View.VISIBLE, b.findViewById(R.id.msgT).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.list).getVisibility());
	}
}
