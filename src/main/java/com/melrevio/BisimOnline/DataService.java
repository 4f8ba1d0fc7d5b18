/*
 * Holds the app's state in public static fields shared by the activities, with no instances: the
 * settings from the login reply, the trip built by the picker screens, and the running service's
 * driver details. CheckSettings has to run before a screen reads settings, IP1 or the typefaces.
 * post builds the server URL from IP1 and appends the uu and pp keys that the login stores, and
 * postOne does the blocking HTTP work, so callers run it off the main thread, as their AsyncTasks
 * do. applySettings replaces every settings array from one JSON object, keeping the per-car arrays
 * aligned by index.
 */
package com.melrevio.BisimOnline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state: the settings the login reply gives, the trip being set up, the running
 * service, and the helpers every screen uses to reach the server and show alerts.
 */
public class DataService {
	public static final String mapAPI = "map-api-key";
	/**
	 * Host put into every URL by getUrl; empty until CheckSettings reads it from the server_ip
	 * resource.
	 */
	public static String IP1 = "";
	public static SharedPreferences settings;
	public static Typeface Titr, Yekan;
	/**
	 * closeApp is set by closeTheApp so the screens beneath the finishing one can see it as they
	 * come back.
	 */
	public static boolean loggedIn = false, closeApp = false;
	/**
	 * uu and pp come from the login reply and are appended to every post; idS is the user's id,
	 * sent in the trip, rating and reservation parameters.
	 */
	public static String idS = "", uu = "", pp = "", Mobile = "", supportCall = "";

	// settings from the login reply
	public static String moneyStr = "", payURL = "", LowLink = "", senSvrLink = "", call_url = "";
	public static boolean isrial = false, isothercurency = false, payinternal = false, directpay = false;
	public static boolean showroute = false, serveronly = false, serverclient = false, directCalc = false;
	public static boolean isStaticPoints = false, dest2IsNew = false, roundto500 = false;
	public static double payDef = 0, lyoff = 0;
	public static int hurryInc = 0, roundcnt = 1;
	/**
	 * Empty arrays rather than null, so lengths and loops work before login; Choose checks
	 * carTypIds.length.
	 */
	public static String[] minNames = new String[0];
	public static int[] minPrices = new int[0];
	/**
	 * Index i in every carTyp array and in totalPrice describes the same car type, as
	 * applySettings fills them.
	 */
	public static int[] carTypIds = new int[0], carTypNightStart = new int[0], carTypNightEnd = new int[0];
	public static String[] carTypNames = new String[0], totalPrice = new String[0];
	public static double[] carTypStartPrice = new double[0], carTypKmPrice = new double[0], carTypMinKM = new double[0],
			carTypExtraKM = new double[0], carTypExtraKMPrice = new double[0], carTypMinPrice = new double[0],
			carTypBackInc = new double[0], carTypNightInc = new double[0];
	/** static points: the point's id is kept in the speed field, as CabStart.findNear reads it */
	public static ArrayList<Location> ourpointLocs = new ArrayList<>();
	/** static prices, one string a car type: "[id1-id2]price[id1-id3]price..." */
	public static ArrayList<String> prices = new ArrayList<>();

	// the phone's position, kept by MyLocation
	public static double myLat = 0, myLng = 0;

	// the trip
	public static double fromLat = 0, fromLng = 0, toLat = 0, toLng = 0, to2Lat = 0, to2Lng = 0;
	public static String fromAddress = "", toAddress = "", to2Address = "", weight = "", value = "";
	/**
	 * carType holds an id from carTypIds, not an index; minInc is -1 for no stop, otherwise an
	 * index into minNames, as Reserve.tripParams reads it.
	 */
	public static int carType = 1, minInc = -1, offCode = 0;
	public static boolean willBack = false, hurry = false;
	public static double finalPrice = 0;
	/**
	 * The price as text, sent as the "price" parameter of a trip.
	 */
	public static String myFinalPrice = "0";
	/**
	 * The map snapshot left by Choose.okClick.
	 */
	public static Bitmap svrBm;

	// the service
	public static int svrID = 0, ServerSvrID = 0, driverID = 0, AjancID = 0, driverCode = 0, starSvrID = 0;
	public static boolean serviceStarted = false;
	public static String driverCar = "", driverColor = "", driverPelak = "", driverName = "", ajancName = "",
			ajancPhone = "", driverMobile = "", ClientIP = "";
	public static double starSvrPrice = 0;

	public interface DialogInterface {
		/** 1 for the first button, 2 for the second */
		void onDialogFinished(int ret);
	}

	public static void CheckSettings(Context ctx) {
		// Loads both fonts from assets on each call, so the typefaces are replaced rather than
		// reused.
		settings = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		IP1 = ctx.getString(R.string.server_ip);
		Titr = Typeface.createFromAsset(ctx.getAssets(), "fonts/Titr.ttf");
		Yekan = Typeface.createFromAsset(ctx.getAssets(), "fonts/Yekan.ttf");
	}

	public static void addShortcut(Context ctx) {
		Intent launch = new Intent(ctx, CabStart.class);
		launch.setAction(Intent.ACTION_MAIN);
		// Uses the launcher's shortcut broadcast; "duplicate" false asks the launcher not to add a
		// second copy.
		Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		add.putExtra(Intent.EXTRA_SHORTCUT_NAME, ctx.getString(R.string.app_name));
		add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx, R.mipmap.ic_launcher));
		add.putExtra("duplicate", false);
		ctx.sendBroadcast(add);
		// The flag is stored once the broadcast is sent, whether or not the launcher added the
		// shortcut.
		settings.edit().putBoolean("shAdded", true).apply();
	}

	/** Closes this screen; every screen below it closes as it comes back, CabStart last. */
	public static void closeTheApp(Activity activity) {
		// CabStart is the root, so finishing it clears the flag; any other screen sets it so the
		// screens beneath finish as they come back.
		closeApp = !(activity instanceof CabStart);
		activity.finish();
	}

	/** Resets the trip and the service, as a finished reservation does in CabStart. */
	public static void clearService() {
		// Coordinates return to 0, the unknown marker, and addresses to ""; carType, weight,
		// value, offCode, myFinalPrice, ServerSvrID and the driver details other than driverID
		// keep their values.
		fromLat = 0;
		fromLng = 0;
		toLat = 0;
		toLng = 0;
		to2Lat = 0;
		to2Lng = 0;
		svrID = 0;
		toAddress = "";
		fromAddress = "";
		to2Address = "";
		serviceStarted = false;
		driverID = 0;
		minInc = -1;
		willBack = false;
		hurry = false;
	}

	public static String getUrl(String ip, String file) {
		return "http://" + ip + "/mc/cu/" + file + ".php";
	}

	/** Posts to the taxi server with the user's keys; "" on failure. */
	public static String post(String file, String params, int timeout) {
		// params must already be URL-encoded; uu and pp are appended as they are, so before login
		// the request ends with "&uu=&pp=".
		return postOne(getUrl(IP1, file), params + "&uu=" + uu + "&pp=" + pp, timeout);
	}

	/** A form POST; the reply's text, or "" on failure. A timeout of 0 takes 30 s. */
	public static String postOne(String url, String params, int timeout) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			// The same value in milliseconds bounds both connecting and reading, and a zero or
			// negative timeout falls back to 30000.
			c.setConnectTimeout(timeout > 0 ? timeout : 30000);
			c.setReadTimeout(timeout > 0 ? timeout : 30000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			// Any status other than 200, other 2xx codes included, is reported as "".
			if (c.getResponseCode() != 200)
				return "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line ends; each line is rejoined with '\n' and the final trim removes
			// the last one along with surrounding whitespace.
			while ((line = reader.readLine()) != null)
				sb.append(line).append('\n');
			reader.close();
			return sb.toString().trim();
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on every path, the early returns included.
			if (c != null)
				c.disconnect();
		}
	}

	/** An alert with one or two buttons (the second only when its text is not empty). */
	public static void showAlert(Context ctx, String title, String text, String button1, String button2,
			final DialogInterface listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(title);
		b.setMessage(text);
		// Back and taps outside cannot dismiss the alert, so the listener hears only through the
		// buttons.
		b.setCancelable(false);
		b.setPositiveButton(button1, new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface d, int which) {
				if (listener != null)
					listener.onDialogFinished(1);
			}
		});
		// A null or empty second text gives a one-button alert, as the screens pass "" for plain
		// errors.
		if (button2 != null && button2.length() > 0)
			b.setNegativeButton(button2, new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface d, int which) {
					if (listener != null)
						listener.onDialogFinished(2);
				}
			});
		b.show();
	}

	/** Seconds as Persian text: hours and minutes, or under a minute. */
	public static String GetTimeString(String seconds) {
		// The text is parsed as a double and rounded: "3725.6" gives 3726 s, so h = 1 and m = 126
		// / 60 = 2, an hour-and-minutes text; under 60 s gives the under-a-minute text, and text
		// that is not a number throws NumberFormatException.
		int s = (int) Math.round(Double.parseDouble(seconds));
		int h = s / 3600, m = (s % 3600) / 60;
		if (h > 0)
			return h + " ساعت" + (m > 0 ? " و " + m + " دقیقه" : "");
		if (m > 0)
			return m + " دقیقه";
		return "کمتر از یک دقیقه";
	}

	/** Typed text made safe for a form value: no quotes or backslashes, no line breaks. */
	public static String setInputPostParam(String s) {
		if (s == null)
			return "";
		// Each removed character becomes a space before the trim, so words stay apart; a null
		// input gives "".
		return s.replace("'", " ").replace("\"", " ").replace("\\", " ").replace('\n', ' ').trim();
	}

	/** Latin digits written as Persian ones. */
	public static String SetPrNumbers(String s) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++)
			if (sb.charAt(i) >= '0' && sb.charAt(i) <= '9')
				sb.setCharAt(i, (char) ('\u06f0' + sb.charAt(i) - '0'));
		return sb.toString();
	}

	/** Fills the settings from the login reply's "set" object. */
	public static void applySettings(JSONObject s) throws JSONException {
		// Each key is read with a get method, so a missing or mistyped key throws JSONException
		// part-way, after the fields before it have already been replaced.
		moneyStr = s.getString("moneyStr");
		isrial = s.getBoolean("isrial");
		isothercurency = s.getBoolean("isothercurency");
		payURL = s.getString("payURL");
		payinternal = s.getBoolean("payinternal");
		directpay = s.getBoolean("directpay");
		payDef = s.getDouble("payDef");
		LowLink = s.getString("LowLink");
		senSvrLink = s.getString("senSvrLink");
		call_url = s.getString("call_url");
		showroute = s.getBoolean("showroute");
		serveronly = s.getBoolean("serveronly");
		serverclient = s.getBoolean("serverclient");
		directCalc = s.getBoolean("directCalc");
		isStaticPoints = s.getBoolean("isStaticPoints");
		dest2IsNew = s.getBoolean("dest2IsNew");
		hurryInc = s.getInt("hurryInc");
		roundcnt = s.getInt("roundcnt");
		roundto500 = s.getBoolean("roundto500");
		lyoff = s.getDouble("lyoff");
		// minNames and minPrices share indices, the ones minInc refers to.
		JSONArray a = s.getJSONArray("stops");
		minNames = new String[a.length()];
		minPrices = new int[a.length()];
		for (int i = 0; i < a.length(); i++) {
			minNames[i] = a.getJSONObject(i).getString("name");
			minPrices[i] = a.getJSONObject(i).getInt("price");
		}
		// New lists are created instead of clearing, so a reference taken before keeps the old
		// content.
		ourpointLocs = new ArrayList<>();
		a = s.getJSONArray("points");
		for (int i = 0; i < a.length(); i++) {
			Location l = new Location("gps");
			l.setLatitude(a.getJSONObject(i).getDouble("lat"));
			l.setLongitude(a.getJSONObject(i).getDouble("lng"));
			l.setSpeed(a.getJSONObject(i).getInt("id"));
			ourpointLocs.add(l);
		}
		prices = new ArrayList<>();
		a = s.getJSONArray("prices");
		for (int i = 0; i < a.length(); i++)
			prices.add(a.getString(i));
		a = s.getJSONArray("cars");
		// All thirteen car arrays are sized from the same n so index i agrees across them; an
		// empty "cars" leaves them all empty, which Choose's length check covers.
		int n = a.length();
		carTypIds = new int[n];
		carTypNames = new String[n];
		totalPrice = new String[n];
		carTypNightStart = new int[n];
		carTypNightEnd = new int[n];
		carTypStartPrice = new double[n];
		carTypKmPrice = new double[n];
		carTypMinKM = new double[n];
		carTypExtraKM = new double[n];
		carTypExtraKMPrice = new double[n];
		carTypMinPrice = new double[n];
		carTypBackInc = new double[n];
		carTypNightInc = new double[n];
		for (int i = 0; i < n; i++) {
			JSONObject c = a.getJSONObject(i);
			carTypIds[i] = c.getInt("id");
			carTypNames[i] = c.getString("name");
			totalPrice[i] = c.getString("range");
			carTypStartPrice[i] = c.getDouble("start");
			carTypKmPrice[i] = c.getDouble("km");
			carTypMinKM[i] = c.getDouble("minKm");
			carTypExtraKM[i] = c.getDouble("extraKm");
			carTypExtraKMPrice[i] = c.getDouble("extraKmPrice");
			// Keys and fields differ in name here: "minute" fills carTypMinPrice, as "back",
			// "night" and "range" fill carTypBackInc, carTypNightInc and totalPrice.
			carTypMinPrice[i] = c.getDouble("minute");
			carTypBackInc[i] = c.getDouble("back");
			carTypNightInc[i] = c.getDouble("night");
			carTypNightStart[i] = c.getInt("nightStart");
			carTypNightEnd[i] = c.getInt("nightEnd");
		}
	}
}
