package com.melrevio.BisimOnline;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock.sleep: Robolectric only moves its clock on, which turns the app's polling
 * loops into busy loops; here the thread also sleeps, a tenth of the time, so that replies come in
 * the order they do on a phone.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ScaledSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis / 10;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(end - System.currentTimeMillis());
			} catch (InterruptedException e) {
				// SystemClock.sleep goes on sleeping when interrupted
			}
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
