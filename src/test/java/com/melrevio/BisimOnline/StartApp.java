package com.melrevio.BisimOnline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric) with the stand-ins, as the launcher does, and prints
 * what the first screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver.begin();
		Activity login = AppDriver.follow(AppDriver.launch().get()).get();
		System.out.println("== " + login.getClass().getSimpleName() + " ==");
		for (String line : AppDriver.screen(login))
			System.out.println(line);
	}
}
