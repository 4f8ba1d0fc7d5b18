/*
 * Robolectric test that goes from login through the origin picker's about button to the About
 * screen. It checks the message text, that the sign-up button opens an ACTION_VIEW intent for
 * LowLink, and that a blank LowLink hides the button in a newly set up About.
 */
package com.melrevio.BisimOnline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about screen, reached from Choose. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.begin();
	}

	@Test
	public void theTextAndTheSignUpLinkOnlyWhenSet() throws Exception {
		// After login CabStart has started the origin picker, which follow opens.
		Choose choose = AppDriver.<Choose>follow(AppDriver.loggedIn().get()).get();
		AppDriver.click(choose, R.id.aboutB);
		About about = AppDriver.<About>follow(choose).get();
		assertEquals(about.getString(R.string.about), AppDriver.text(about, R.id.msgT));
		AppDriver.click(about, R.id.signupB);
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// LowLink here is the value the login reply set through applySettings.
		assertEquals(DataService.LowLink, link.getDataString());
		// A space-only link, set after the first About was built, is expected to hide the sign-up
		// button in the next one.
		DataService.LowLink = " ";
		assertEquals(View.GONE, Robolectric.setupActivity(About.class).findViewById(R.id.signupB).getVisibility());
	}
}
