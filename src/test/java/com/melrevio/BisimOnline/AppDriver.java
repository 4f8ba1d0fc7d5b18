package com.melrevio.BisimOnline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as a user does: the server stand-in in its own process, the screens one by one. */
final class AppDriver {
	static final String MOBILE = "09121234567";
	private static Process server;
	private static Map<Field, Object> defaults;

	/** Starts the server stand-in (once), resets its data and the app's shared state. */
	static void begin() throws Exception {
		if (!answers()) {
			server = new ProcessBuilder("java", "stubs/server/TaxiServer.java").redirectErrorStream(true)
					.redirectOutput(new java.io.File("target/stand-in.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long end = System.currentTimeMillis() + 60000;
			while (!answers()) {
				assertTrue("the server stand-in did not start", System.currentTimeMillis() < end && server.isAlive());
				Thread.sleep(200);
			}
		}
		drv("reset", "");
		// what a previous run left polling ends once the stand-in forgets its services; its
		// replies are let through before the app's state is reset
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		while (pool.getActiveCount() > 0) {
			if (System.currentTimeMillis() > end)
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					if (t.getKey().getName().startsWith("AsyncTask"))
						throw new AssertionError("background work of an earlier run still goes on: " + java.util.Arrays.toString(t.getValue()));
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		ShadowDialog.reset();
		freshProcess();
	}

	/** The app's shared state as a new process has it. */
	static void freshProcess() throws Exception {
		if (defaults == null) {
			defaults = new HashMap<>();
			for (Field f : DataService.class.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
					defaults.put(f, f.get(null));
		}
		for (Map.Entry<Field, Object> e : defaults.entrySet())
			e.getKey().set(null, e.getValue());
	}

	private static boolean answers() {
		try (Socket a = new Socket("127.0.0.1", 8765); Socket b = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A call to the stand-in's drivers' side: accept, move, pickup, finish, cancel, credit, service, log. */
	static String drv(String call, String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/drv/" + call + "?" + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Lets the main thread run until the condition holds (background work answers meanwhile). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	/** Starts the app as the launcher does. */
	static ActivityController<CabStart> launch() {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(CabStart.class, i).setup();
	}

	/** Opens the screen that `from` started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
	}

	/** The child has finished: its result goes back to the parent, which comes to the front again. */
	static void back(ActivityController<?> parent, boolean forResult, Activity child) {
		if (forResult)
			shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		parent.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from a fresh start; CabStart then opens the origin picker. */
	static ActivityController<CabStart> loggedIn() throws Exception {
		return loggedIn(MOBILE);
	}

	static ActivityController<CabStart> loggedIn(String mobile) throws Exception {
		freshProcess();
		ActivityController<CabStart> cab = launch();
		ActivityController<LoginActivity> login = follow(cab.get());
		((TextView) login.get().findViewById(R.id.mobileE)).setText(mobile);
		click(login.get(), R.id.loginB);
		waitFor(() -> login.get().isFinishing());
		back(cab, true, login.get());
		return cab;
	}

	/** In the Choose screen that CabStart opened last: drags the map to the point, types the address, confirms. */
	static Choose choose(ActivityController<CabStart> cab, double lat, double lng, String address) throws Exception {
		ActivityController<Choose> choose = follow(cab.get());
		waitFor(() -> choose.get().mMap != null);
		choose.get().mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		((TextView) choose.get().findViewById(R.id.adrE)).setText(address);
		click(choose.get(), R.id.okB);
		assertTrue(choose.get().isFinishing());
		back(cab, false, choose.get());
		return choose.get();
	}

	/** Logged in, origin at static point 1 and destination at static point 2: CabStart shows the fare. */
	static ActivityController<CabStart> tripReady() throws Exception {
		ActivityController<CabStart> cab = loggedIn();
		choose(cab, 35.70, 51.40, "origin street 1");
		choose(cab, 35.76, 51.41, "destination square");
		return cab;
	}

	/** Requests a car from CabStart; the screen SearchCar opens, with its first reply handled. */
	static ActivityController<SearchCar> request(ActivityController<CabStart> cab) throws Exception {
		click(cab.get(), R.id.okB);
		answer(1);
		ActivityController<SearchCar> search = follow(cab.get());
		waitFor(() -> search.get().isFinishing() || search.get().timer != null || alertText() != null);
		return search;
	}

	/** A motor (car type 3), whose driver accepts at once: CabStart opens the service screen. */
	static ActivityController<ServiceActivity> riding() throws Exception {
		return riding("");
	}

	static ActivityController<ServiceActivity> riding(String discountCode) throws Exception {
		ActivityController<CabStart> cab = tripReady();
		DataService.carType = 3;
		cab.pause().resume();
		((TextView) cab.get().findViewById(R.id.offE)).setText(discountCode);
		ActivityController<SearchCar> search = request(cab);
		back(cab, true, search.get());
		ActivityController<ServiceActivity> service = follow(cab.get());
		waitFor(() -> service.get().symbolManager != null);
		return service;
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's back key on the screen, pressed and let go. */
	static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Answers the open alert with its first (1) or second (2) button. */
	static void answer(int button) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert on screen, not counting a progress dialog; null when there is none. */
	private static AlertDialog openAlert() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : d;
	}

	static String alertText() {
		AlertDialog d = openAlert();
		return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	static String alertTitle() {
		AlertDialog d = openAlert();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	/** What the screen shows: the texts of its visible views, then of an open dialog. */
	static List<String> screen(Activity a) {
		List<String> out = new ArrayList<>();
		texts(a.getWindow().getDecorView(), out);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			out.add("[dialog]");
			texts(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (s.length() > 0)
				out.add(s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
