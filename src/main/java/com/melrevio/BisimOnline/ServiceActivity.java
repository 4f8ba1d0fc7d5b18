/*
 * Shows a ride in progress to the passenger. It draws a map with the pickup, the destination, an
 * optional second destination and the driver's car, and offers buttons to call, share, cancel or
 * pay. Once the map style loads, LoadStatus polls the server, moving the car marker, drawing the
 * route and updating the title. When the service ends, LoadStatus clears the shared DataService
 * state and then opens starActivity or closes the screen. Paying runs getBalance, which fills the
 * pay panel and picks charge or pay mode through setPayB; payStartClick then opens a payment URL
 * or runs setPay. The UI callbacks and these tasks share isInside, dLat/dLng, finalValue and
 * prvPayment.
 */
package com.melrevio.BisimOnline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

public class ServiceActivity extends AppCompatActivity {

	/**
	 * Filled once by init from the DataService driver fields and not changed afterwards.
	 */
	TextView nameT,carT,pelakT;
	/**
	 * Title line that the polling task rewrites: first with the arrival estimate, then with fixed
	 * text once the status passes 1.
	 */
	TextView titleT;
	TextView ajancT;
	ImageView driverPic,shareI;
	Button payB;
	Button cancelB,callAjancB;
	/**
	 * mMap is set when the map is ready; mapStyle and symbolManager are set only after the style
	 * loads, and stay null until then.
	 */
	MapboxMap mMap;
	Style mapStyle;
	/**
	 * Marker handles: driverM stays null until the first position report and is then deleted and
	 * recreated on each report; to2M stays null when there is no second destination.
	 */
	Symbol fromM,toM,to2M,driverM;
	SymbolManager symbolManager;
	/**
	 * True only between onResume and onPause. Every task result that would show a dialog checks it
	 * first, and onProgressUpdate draws nothing while it is false.
	 */
	boolean isInside=false;
	MapView mapView;
	View ajancL;
	LinearLayout payStartL;
	EditText priceE;
	TextView paylabel;
	TextView balancaL;
	boolean Closed=false;
	/**
	 * Balance (b) from the last getBalance reply; it decides between charge and pay mode.
	 */
	double balance=0;
	/**
	 * Amount already paid for this service, as reported by getBalance; it is subtracted from
	 * finalValue to get the amount still due.
	 */
	double prvPayment=0;
	Button paydueB;
	/**
	 * Set only by setPayB: true means the panel charges the account, false means it pays for the
	 * service; payStartClick branches on it.
	 */
	boolean isCharge=true;
	/**
	 * Last driver position from the polling task. Both stay 0 until the first report, and
	 * driverPosClick and the route request test for values above 0.
	 */
	double dLat=0,dLng=0;
	/**
	 * Service price after any discount, computed by getBalance and used by setPayB and
	 * payStartClick.
	 */
	double finalValue=0;
	/**
	 * Kept so that onDestroy can cancel the polling loop.
	 */
	AsyncTask loadStatus=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		// The MapView has to be bound before any lifecycle call is forwarded to it.
		mapView = findViewById(R.id.map_view);
		// The MapView lifecycle calls (onCreate, onStart, onResume, onPause, onStop, onDestroy)
		// must be forwarded from the activity, and onCreate must come before getMapAsync.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(@NonNull final MapboxMap mapboxMap) {
				mMap = mapboxMap;
				mapboxMap.setStyle(new Style.Builder().fromUri("https://map.ir/vector/styles/main/main_mobile_style.json?fresh=true"), new Style.OnStyleLoaded() {
					@Override
					public void onStyleLoaded(@NonNull Style style) {
						mapStyle = style;
						symbolManager = new SymbolManager(mapView, mapboxMap, style);
						symbolManager.setIconAllowOverlap(true);
						symbolManager.setIconTranslate(new Float[]{-4f, 5f});
						symbolManager.setIconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_VIEWPORT);
						// Icons are registered under the names that later
						// SymbolOptions.withIconImage calls refer to, so they must be added before
						// any symbol is created.
						mMap.getStyle().addImage("pos_from", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_from));
						mMap.getStyle().addImage("pos_to", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_to));
						mMap.getStyle().addImage("pos_to2", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_to2));
						mMap.getStyle().addImage("pos_car", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_car));
						LatLng f = new LatLng(DataService.fromLat, DataService.fromLng);
						fromM = symbolManager.create(new SymbolOptions().withLatLng(new LatLng(DataService.fromLat, DataService.fromLng)).withIconImage("pos_from"));
						toM = symbolManager.create(new SymbolOptions().withLatLng(new LatLng(DataService.toLat, DataService.toLng)).withIconImage("pos_to"));
						// A second destination is drawn only when to2Lat is positive; 0 means
						// there is none.
						if (DataService.to2Lat > 0) {
							LatLng p = new LatLng(DataService.to2Lat, DataService.to2Lng);
							to2M = symbolManager.create(new SymbolOptions().withLatLng(p).withIconImage("pos_to2"));
						}
						// Zooms to level 15 on the pickup point, the same zoom that driverPosClick
						// uses.
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(f, 15));
						// Polling starts only once the style and symbol manager are set, because
						// onProgressUpdate draws into both. From API 11 plain execute() runs tasks
						// one after another on a single thread. This long-running loop therefore goes
						// to the thread pool, leaving that thread free for other tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							loadStatus = new LoadStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							loadStatus = new LoadStatus().execute();
						}
					}
				});
			}
		});
		// Binds the views that the polling task later writes to; polling itself starts only from
		// the style callback.
		init();
	}
	/**
	 * Centres the map on the last reported driver position. Before the first report dLat and dLng
	 * are 0, so the tap does nothing.
	 */
	public void driverPosClick(View v) {
		if(dLat>0 && dLng>0){
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLng),15));
		}
	}
	/**
	 * Shares a tracking link for the current service. With no service (svrID 0) it only shows an
	 * alert; otherwise it asks for confirmation first.
	 */
	public void menu10Click(View v){
		if(DataService.svrID==0) {
			DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644 \u0644\u064a\u0646\u06a9 \u0631\u062f\u064a\u0627\u0628\u06cc", "\u0633\u0631\u0648\u064a\u0633\u06cc \u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f","\u0628\u0644\u0647", "", null);
		}else{
			DataService.showAlert(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f","\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
	    		@Override
	    		public void onDialogFinished(int result) {
	    			switch (result) {
	    			case 1:
	    				try {
	    					// The link is senSvrLink, then "?id=", then svrID, then idS, then the
	    					// length of idS. For example, svrID 42 and idS "abc" give
	    					// "?id=42abc3".
	    					String shareBody="\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: "+DataService.senSvrLink+"?id="+String.valueOf(DataService.svrID)+DataService.idS+String.valueOf(DataService.idS.length());
	    					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    					sharingIntent.setType("text/plain");
	    					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
	    					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	    					startActivity(Intent.createChooser(sharingIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633"));
	    				} catch (Exception e) {
	    					// Any failure while building or starting the share intent is shown to
	    					// the user as a toast of the exception message.
	    					Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
	    				}
	    				break;
	    			}
	    		}
	    	});
		}
	}
	/**
	 * Calls the driver. The trimmed number must be at least 10 characters, otherwise only a toast
	 * is shown.
	 */
	public void callClick(View v){
		if(DataService.driverMobile.trim().length()<10) {
			Toast.makeText(this,"\u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633 \u0631\u0627\u0646\u0646\u062f\u0647 \u0646\u0627\u0645\u0634\u062e\u0635 \u0627\u0633\u062a",Toast.LENGTH_LONG).show();
			return;
		}
		// A call_url shorter than 5 characters means no call relay, so the dialer opens directly.
		// Otherwise SecureCallTask sends a request to call_url and a toast asks the user to wait.
		if(DataService.call_url.length()<5) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Adds a leading 0 when one is missing, so "9121234567" becomes "tel:09121234567".
			// ACTION_VIEW on a tel: URI opens the dialer without placing the call.
			if(DataService.driverMobile.trim().charAt(0)!='0')
				i.setData(Uri.parse("tel:0"+DataService.driverMobile.trim()));
			else
				i.setData(Uri.parse("tel:"+DataService.driverMobile.trim()));
			startActivity(i);
		}else{
			SecureCallTask k=new SecureCallTask();
			k.execute();
			Toast.makeText(this,"\u062a\u0645\u0627\u0633 \u0627\u0645\u0646 \u0628\u0627 \u0631\u0627\u0646\u0646\u062f\u0647. \u0644\u0637\u0641\u0627 \u062d\u062f\u0648\u062f 30 \u062b\u0627\u0646\u06cc\u0647 \u0635\u0628\u0631 \u0646\u0645\u0627\u06cc\u06cc\u062f",Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Calls the agency number with the same 10-character minimum and leading-zero rule as
	 * callClick, but always through the dialer.
	 */
	public void callAjancClick(View v){
		if(DataService.ajancPhone.trim().length()<10) {
			Toast.makeText(this,"\u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633 \u0645\u0648\u0633\u0633\u0647 \u0646\u0627\u0645\u0634\u062e\u0635 \u0627\u0633\u062a",Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		if(DataService.ajancPhone.trim().charAt(0)!='0')
			i.setData(Uri.parse("tel:0"+DataService.ajancPhone.trim()));
		else
			i.setData(Uri.parse("tel:"+DataService.ajancPhone.trim()));
		startActivity(i);
	}
	/**
	 * Only asks the server for balance and debt; the pay panel is shown later, from
	 * getBalance.onPostExecute.
	 */
	public void payClick(View v){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new getBalance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new getBalance().execute();
		}
	}
	/**
	 * Polling task. It ends only when the server reports res 1 with a price, or res 10, or when
	 * onDestroy cancels it. The last reply stays in s, which both onProgressUpdate and
	 * onPostExecute parse. Progress "1" is a position/status update, "2" a new arrival text in tm,
	 * and "3" a route to redraw.
	 */
	class LoadStatus extends AsyncTask<String, String, String> {
		/**
		 * Last raw server reply. It is written on the background thread and read on the UI thread
		 * by onProgressUpdate and onPostExecute.
		 */
		String s="";
		/**
		 * Arrival text built on the background thread for progress "2"; it is reset on every
		 * successfully parsed poll.
		 */
		String tm="";
		/**
		 * Current route layer, kept so that the next route update can remove it before adding its
		 * replacement.
		 */
		private LineLayer ln;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Reads the whole stream line by line, ending each line with '\n', and closes the stream
		 * in finally. A read error returns whatever was read before it.
		 */
		private String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
		/**
		 * Route points, refilled on the background thread and read by onProgressUpdate for
		 * progress "3".
		 */
		private ArrayList<com.mapbox.geojson.Point> routeCoordinates = new ArrayList<>();
		@Override
		protected String doInBackground(String... param) {
			// The first request goes out at once; later ones wait 8 s after a successful parse.
			int firstPass=1;
			String poststring="did="+DataService.driverID+"&id="+DataService.idS+"&svr="+String.valueOf(DataService.svrID);
			// polls the driver's position and the service status until the service ends or the
			// screen is destroyed
			while(!isCancelled()) {
				if (firstPass==0)
					SystemClock.sleep(8000);
				try {
					// A failed request waits 10 s and retries. firstPass is left unchanged, so the
					// retry does not add the 8 s wait.
					s = DataService.post("pos", poststring,0);
				} catch (Exception e) {
					SystemClock.sleep(10000);
					continue;
				}
				try {
					// An empty reply skips all parsing but still counts as a pass, so the next
					// poll waits 8 s.
					if (s.length() != 0) {
						// Cuts from the first '{' to the last '}', so text around the JSON is
						// ignored. A reply without braces throws, which leads to the 10 s sleep at
						// the bottom of the loop.
						String x = s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1);
						JSONObject jcontent = new JSONObject(x);
						tm = "";
						// When the server assigns or changes the driver, the request body is
						// rebuilt so that later polls carry the new driver id.
						if (jcontent.has("driverid")) {
							DataService.driverID = jcontent.getInt("driverid");
							poststring="did="+DataService.driverID+"&id="+DataService.idS+"&svr="+String.valueOf(DataService.svrID);
						}
						// res 1 with a price, or res 10, ends the loop and hands over to
						// onPostExecute. res 1 without a price posts a position/status update. Any
						// other res posts nothing but still reaches the route step.
						if (jcontent.getInt("res") == 1) {
							if (jcontent.has("price"))
								break;
							else
								publishProgress("1");
						} else if(jcontent.getInt("res")==10){
							break;
						}
						// The route is fetched only when showroute is on and both the driver
						// position and the pickup are known. dLat is written by onProgressUpdate,
						// so the route can start from a position one poll behind.
						if(DataService.showroute) {
							if(dLat>0 && DataService.fromLat>0){
								String rr;
								try {
									String tolat="",tolng="";
									// after pickup the route leads to the destination, before it to the passenger
									if (lastStatus>=2){
										tolat=String.valueOf(DataService.toLat);
										tolng=String.valueOf(DataService.toLng);
									}else{
										tolat=String.valueOf(DataService.fromLat);
										tolng=String.valueOf(DataService.fromLng);
									}
									// Coordinates go in lng,lat order, driver position first and
									// target second.
									String url = "https://map.ir/routes/route/v1/driving/"+dLng+","+dLat+";"+tolng+","+tolat+"?alternatives=true&steps=true&x-api-key="+DataService.mapAPI;
									URL urlObj = new URL(url);
									HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
									connection.setRequestMethod("GET");
									// getInputStream throws on an HTTP error status, which leaves
									// rr empty.
									InputStream in = connection.getInputStream();
									InputStream is = new BufferedInputStream(in);
									rr = convertStreamToString(is);
								} catch (Exception e) {
									rr = "";
								}
								try {
									if(rr.length()>0) {
										String x2 = rr.substring(rr.indexOf("{"), rr.lastIndexOf("}") + 1);
										JSONObject jcontent2 = new JSONObject(x2);
										// Takes the steps of the first leg of the first route and
										// keeps one point per maneuver location ([lng, lat]). The
										// drawn line therefore joins turn points rather than
										// following the full road shape.
										JSONArray steps = jcontent2.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
										routeCoordinates.clear();
										for (int mm = 0; mm < steps.length(); mm++) {
											routeCoordinates.add(com.mapbox.geojson.Point.fromLngLat(steps.getJSONObject(mm).getJSONObject("maneuver").getJSONArray("location").getDouble(0), steps.getJSONObject(mm).getJSONObject("maneuver").getJSONArray("location").getDouble(1)));
										}
										// The arrival text is built only before pickup, while
										// lastStatus is below 2.
										if(lastStatus<2) {
											// Distance and duration are rounded to whole numbers,
											// and the text is published only when both are
											// positive.
											int distance = (int) Math.round(jcontent2.getJSONArray("routes").getJSONObject(0).getDouble("distance"));
											int time = (int) Math.round(jcontent2.getJSONArray("routes").getJSONObject(0).getDouble("duration"));
											if(distance>0 && time>0) {
												String durationStr = DataService.GetTimeString(String.valueOf(time));
												tm = "\u062e\u0648\u062f\u0631\u0648 \u062f\u0631 \u0631\u0627\u0647 \u0627\u0633\u062a: " + durationStr;
												// Integer steps: distance 2500 gives 250, then 2,
												// which is more than 1, so "2" and the first suffix
												// are appended. 1500 gives 1, so the full 1500 and
												// the second suffix are appended. 800 gives 0, so
												// nothing is appended.
												if (Math.round(distance / 10) / 100 > 0) {
													if (Math.round(distance / 10) / 100 > 1)
														tm = tm + "-" + String.valueOf(Math.round(distance / 10) / 100) + " \u06a9\u064a\u0644\u0648\u0645\u062a\u0631";
													else
														tm = tm + "-" + String.valueOf(Math.round(distance)) + "\u0645\u062a\u0631 ";
												}
												publishProgress("2");
											}
										}
									}
									// Posted whenever this block runs, even after an empty reply,
									// in which case the previous coordinates are drawn again.
									publishProgress("3");
								} catch (Exception e) {

								}
							}
						}
					}
					// A parsed reply skips the 10 s sleep below, so the next iteration waits only
					// the 8 s at its top.
					firstPass = 0;
					continue;
				} catch (Exception e) {
					firstPass = 0;
				}
				SystemClock.sleep(10000);
			}
			// Returns nothing; onPostExecute reads the final reply from s.
			return null;
		}
		/**
		 * -1 until the server reports a status. Values of 2 and above are treated as "passenger on
		 * board" by the route target, the arrival text and the title.
		 */
		int lastStatus=-1;
		private GeoJsonSource lineSource;
		/**
		 * Runs on the UI thread for each publishProgress call and does nothing while the screen is
		 * paused. Any exception is swallowed, so one bad reply only skips one update.
		 */
		protected void onProgressUpdate(String... progress) {
			try {
				if(isInside) {
					if (progress[0].contains("3") && mMap!=null) {
						// The old layer and source must be removed first, because the replacements
						// reuse the ids "linelayer" and "line-source".
						if(ln!=null) {
							try {
								mapStyle.removeLayer(ln);
								mapStyle.removeSource(lineSource);
							} catch (Exception e) {
								
							}
						}
						// Builds a single LineString from routeCoordinates; the layer created next
						// reads from this source by its id.
						lineSource = new GeoJsonSource("line-source",FeatureCollection.fromFeatures(new Feature[]{Feature.fromGeometry(LineString.fromLngLats(routeCoordinates))}));
						mapStyle.addSource(lineSource);
						ln=new LineLayer("linelayer", "line-source").withProperties(
								lineDasharray(new Float[] {0.01f, 2f}),
								lineCap(Property.LINE_CAP_ROUND),
								lineJoin(Property.LINE_JOIN_ROUND),
								lineWidth(7f),
								lineColor(Color.parseColor("#e55e5e"))
						);
						mapStyle.addLayer(ln);
					}else if (progress[0].contains("2") && tm.length() > 2) {
						titleT.setText(tm);
					} else {
						// Progress "1" path. Once the status has passed 1, every update rewrites
						// the title and keeps the cancel button hidden.
						if (lastStatus>1) {
							titleT.setText("\u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f");
							cancelB.setVisibility(View.GONE);
						}
						// Parses s again on this thread. By now the background loop may already
						// have stored a newer reply in it.
						String x = s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1);
						JSONObject o = new JSONObject(x);
						if(o.has("lat")) {
							// The position is stored even when lat is 0, which keeps
							// driverPosClick disabled. The marker is moved only for a positive
							// lat.
							final LatLng driverLatLng = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
							dLat = o.getDouble("lat");
							dLng = o.getDouble("lng");
							if (mMap != null && o.getDouble("lat")>0) {
								// SymbolManager symbols are deleted and recreated here rather than
								// moved.
								if (driverM == null) {
									driverM = symbolManager.create(new SymbolOptions().withLatLng(driverLatLng).withIconImage("pos_car"));
								} else {
									symbolManager.delete(driverM);
									driverM = symbolManager.create(new SymbolOptions().withLatLng(driverLatLng).withIconImage("pos_car"));
								}
							}
						}
						if(o.has("status")){
							lastStatus=o.getInt("status");
							// The toast appears only once: the first update that sees a status
							// above 1 hides the cancel button, and later updates fail the
							// visibility test.
							if(o.getInt("status")>1 && cancelB.getVisibility()==View.VISIBLE){
								cancelB.setVisibility(View.GONE);
								titleT.setText("\u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u064a\u062f");
								Toast.makeText(ServiceActivity.this, "\u0633\u0648\u0627\u0631 \u0634\u062f\u0646 \u0645\u0633\u0627\u0641\u0631 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u0627\u0639\u0644\u0627\u0645 \u0634\u062f", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
		/**
		 * Called only when the loop breaks. A task cancelled by onDestroy gets onCancelled
		 * instead, so none of this runs after the screen is destroyed.
		 */
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// svrID is read into starSvrID before clearService runs.
			DataService.starSvrID=DataService.svrID;
			DataService.clearService();
			try {
				String x = s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1);
				JSONObject o = new JSONObject(x);
				// Status 5 stores the final price and opens starActivity. Otherwise, res 10 and
				// every other ending show their own alert when the screen is in the foreground and
				// finish after it is dismissed, or finish at once when it is not.
				if (o.has("status") && o.getInt("status") == 5) {
					DataService.starSvrPrice=o.getDouble("price");
					startActivity(new Intent(ServiceActivity.this, starActivity.class));
				}else if (o.getInt("res") == 10) {
					if (isInside)
						DataService.showAlert(ServiceActivity.this, "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a", "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f\u0647 \u0627\u0633\u062a!",
								"\u0628\u0644\u0647", "", new DataService.DialogInterface() {
									@Override
									public void onDialogFinished(int result) {
										finish();
									}
								});
					else {
						finish();
					}
				} else {
					if (isInside)
						DataService.showAlert(ServiceActivity.this, "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f", "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f",
								"\u0628\u0644\u0647", "", new DataService.DialogInterface() {
									@Override
									public void onDialogFinished(int result) {
										finish();
									}
								});
					else {
						finish();
					}
				}
			} catch (Exception e) {
				// A reply that cannot be parsed closes the screen directly.
				finish();
			}
		}
	}
	/**
	 * Asks for confirmation; only result 1 sends the cancel request.
	 */
	public void cancelClick(View v){
		DataService.showAlert(ServiceActivity.this, "\u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633",
				"\u0628\u0627 \u0627\u064a\u0646\u06a9\u0627\u0631 \u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0646\u062c\u0627\u0645 \u0627\u064a\u0646 \u06a9\u0627\u0631 \u0647\u0633\u062a\u064a\u062f\u061f",
				"\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
					@Override
					public void onDialogFinished(int result) {
						switch (result) {
							case 1:
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								{
									new cancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								else
								{
									new cancelTask().execute();
								}
								break;
						}
					}
				});
	}
	/**
	 * Sends the cancel request behind a spinner and closes the screen when the server accepts it.
	 */
	class cancelTask extends AsyncTask<String, String, String>
	{
		ProgressDialog progDailog;
		String s="";

		public cancelTask() {			
		}
		protected void onPreExecute()
		{
			super.onPreExecute();
			progDailog = new ProgressDialog(ServiceActivity.this);
			progDailog.setMessage("\u062b\u0628\u062a \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(true);
			progDailog.show();
		}
		@Override
		protected String doInBackground(String... param)
		{
			String p = "svr=" + String.valueOf(DataService.svrID);
			p += "&id=" + DataService.idS;
			// In serveronly mode the request goes straight to the client URL and adds uu;
			// otherwise it goes through DataService.post.
			p += "&did=" + String.valueOf(DataService.driverID);
			if(DataService.serveronly)
			{
				s=DataService.postOne(DataService.getUrl(DataService.ClientIP,"cancel"),p+("&uu="+DataService.uu),0);
			}else
			{
				s=DataService.post("cancel", p,0);
			}
			return null;
		}
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			try {
				if(progDailog!=null)
					progDailog.dismiss();
				// A reply containing "true" is checked before "nosvr". Both clear the service and
				// close the screen, each with its own toast. Any other reply shows a server error,
				// and the screen stays open.
				if(s.contains("true")){
					DataService.clearService();
					Toast.makeText(ServiceActivity.this, "\u0633\u0631\u0648\u064a\u0633 \u06a9\u0646\u0633\u0644 \u0634\u062f",
							Toast.LENGTH_LONG).show();
					finish();
				}else if(s.contains("nosvr")){
					DataService.clearService();
					Toast.makeText(ServiceActivity.this, "\u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u064a\u0627\u0641\u062a\u0647 \u0627\u0633\u062a",
							Toast.LENGTH_LONG).show();
					finish();
				}else{
					if(isInside)
						DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
								getString(R.string.ok), "", null);
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Starts a charge or a payment with the amount typed into priceE. The minimum is 10000 for
	 * rial, 1000 otherwise, and 10 for another currency.
	 */
	public void payStartClick(View v){
		int minPay = DataService.isrial ? 10000 : 1000;
		if(DataService.isothercurency)
			minPay=10;
		if(isCharge){
			double p=0;
			try {
				// Text that cannot be parsed leaves p at 0, and the check below rejects it.
				p=Double.parseDouble(priceE.getText().toString());
			} catch (Exception e) {

			}
			if(p==0 || p<minPay){
				DataService.showAlert(this,"\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a"," \u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u0634\u0627\u0631\u0698 "+String.valueOf(minPay)+" "+DataService.moneyStr+" \u0627\u0633\u062a",getString(R.string.ok), "", null);
				return;
			}
			// In the default currency the amount is multiplied by 10 before it goes into the URL,
			// so 5000 becomes 50000.0 (a double, written with its decimal). Charges use t=2.
			if(!DataService.isrial && !DataService.isothercurency){
				p=p*10;
			}
			if(DataService.payinternal){
				Bundle b1=new Bundle();
				b1.putString("url", DataService.payURL+"?p=" + p+"&id="+DataService.idS+"&t=2&svr="+String.valueOf(DataService.svrID));
				Intent i1=new Intent(this, PayActivity.class);
				i1.putExtras(b1);
				startActivity(i1);
			}else {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(DataService.payURL+"?p="+p+"&id="+DataService.idS+"&t=2&svr="+String.valueOf(DataService.svrID))));
			}
		}else {
			double p=0;
			try {
				p=Double.parseDouble(priceE.getText().toString());
			} catch (Exception e) {

			}
			// A payment below the minimum is still accepted when it covers what remains due. With
			// minPay 1000, finalValue 12000 and prvPayment 11400, 600 passes and 500 is rejected.
			if(p==0 || (p<minPay && p<(finalValue-prvPayment))){
				DataService.showAlert(this,"\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a","\u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u067e\u0631\u062f\u0627\u062e\u062a\u064a "+String.valueOf(minPay)+" "+DataService.moneyStr+" \u0627\u0633\u062a",getString(R.string.ok), "", null);
				return;
			}
			// Direct payment opens the payment URL with t=3 and the driver id. The alternative
			// posts the unscaled amount through setPay.
			if(DataService.directpay) {
				if(!DataService.isrial && !DataService.isothercurency){
					p=p*10;
				}
				if(DataService.payinternal){
					Bundle b1=new Bundle();
					b1.putString("url", DataService.payURL+"?p=" + p+"&id="+DataService.idS+"&t=3&did="+String.valueOf(DataService.driverID)+"&svr="+String.valueOf(DataService.svrID));
					Intent i1=new Intent(this, PayActivity.class);
					i1.putExtras(b1);
					startActivity(i1);
				}else {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(DataService.payURL+"?p="+p+"&id="+DataService.idS+"&t=3&did="+String.valueOf(DataService.driverID)+"&svr="+String.valueOf(DataService.svrID))));
				}
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				new setPay(p).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				new setPay(p).execute();
			}
		}
	}
	/**
	 * Forwards resume to the map and marks the screen as in the foreground.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
		isInside = true;
		// Closes the screen if no service is active any more, for example after it was cleared
		// while the screen was in the background.
		if(!DataService.serviceStarted)
			finish();
		// Hides the pay panel on every resume, so returning from a payment page shows it closed
		// until getBalance runs again.
		payStartL.setVisibility(View.GONE);
	}
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		isInside = false;
	}
	@Override
	public void onStop() {
		super.onStop();
		mapView.onStop();
		Closed = true;
	}
	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}
	/**
	 * cancel(true) also interrupts the polling thread; the loop checks isCancelled at the top of
	 * each pass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if(loadStatus!=null)
			loadStatus.cancel(true);
	}
	/**
	 * Binds views, applies the two fonts and fills the driver details from DataService. It also
	 * sets which optional rows and buttons are visible, then starts loading the driver picture.
	 */
	private void init(){
		nameT = (TextView)findViewById(R.id.nameT);
		carT = (TextView)findViewById(R.id.carT);
		shareI=(ImageView) findViewById(R.id.shareI);
		pelakT = (TextView)findViewById(R.id.pelakT);
		titleT=(TextView) findViewById(R.id.titleT);
		titleT.setTypeface(DataService.Titr);
		((TextView) findViewById(R.id.payB)).setTypeface(DataService.Titr);
		((TextView) findViewById(R.id.cancelB)).setTypeface(DataService.Titr);

		nameT.setTypeface(DataService.Yekan);
		carT.setTypeface(DataService.Yekan);
		pelakT.setTypeface(DataService.Yekan);
		ajancL = findViewById(R.id.ajancL);
		ajancT=(TextView) findViewById(R.id.ajancT);
		driverPic = (ImageView)findViewById(R.id.driverPic);
		balancaL = (TextView)findViewById(R.id.balancaL);
		paylabel = (TextView)findViewById(R.id.paylabel);
		priceE = (EditText)findViewById(R.id.priceE);
		paydueB = (Button)findViewById(R.id.paydueB);
		payB=(Button) findViewById(R.id.payB);
		balancaL.setTypeface(DataService.Yekan);
		paylabel.setTypeface(DataService.Yekan);
		priceE.setTypeface(DataService.Yekan);
		paydueB.setTypeface(DataService.Titr);
		payB.setTypeface(DataService.Titr);
		cancelB=(Button) findViewById(R.id.cancelB);
		callAjancB=(Button) findViewById(R.id.callAjancB);
		payStartL=(LinearLayout) findViewById(R.id.payStartL);
		ajancT.setTypeface(DataService.Yekan);
		paydueB.setTypeface(DataService.Titr);
		payB.setTypeface(DataService.Titr);
		cancelB.setTypeface(DataService.Titr);
		callAjancB.setTypeface(DataService.Titr);
		nameT.setText("\u0631\u0627\u0646\u0646\u062f\u0647: "+DataService.driverName+"    \u06a9\u062f: "+DataService.driverCode);
		carT.setText("\u062e\u0648\u062f\u0631\u0648: "+DataService.driverCar+"  "+DataService.driverColor);
		pelakT.setText(DataService.driverPelak);
		// The agency row appears only in serveronly or serverclient mode with a non-blank agency
		// name. Its call button needs more than 9 characters, which matches the 10-character
		// minimum in callAjancClick.
		if((DataService.serveronly || DataService.serverclient)
				&& DataService.ajancName.trim().length()>0) {
			ajancL.setVisibility(View.VISIBLE);
			ajancT.setVisibility(View.VISIBLE);
			ajancT.setText(DataService.ajancName.trim()+" "+DataService.ajancPhone.trim());
			if(DataService.ajancPhone.trim().length()>9)
				callAjancB.setVisibility(View.VISIBLE);
			else
				callAjancB.setVisibility(View.GONE);
		}else{
			ajancL.setVisibility(View.GONE);
			ajancT.setVisibility(View.GONE);
			callAjancB.setVisibility(View.GONE);
		}
		// Without a payment URL the pay button is hidden.
		if(DataService.payURL.trim().length()==0)
			payB.setVisibility(View.GONE);
		else
			payB.setVisibility(View.VISIBLE);
		try {
			// Clears any picture before the download finishes.
			driverPic.setImageResource(0);
			driverPic.setImageResource(android.R.color.transparent);
		} catch (Exception e) {
		}
		try {
			if(DataService.senSvrLink.length()==0)
				shareI.setVisibility(View.GONE);
			else
				shareI.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		// In serveronly mode the agency id is folded into the picture id: driverCode 25 with
		// AjancID 3 gives 3025.
		int pictureID=DataService.driverCode;
		if(DataService.serveronly)
			pictureID=DataService.driverCode+DataService.AjancID*1000;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			new DownloadImageTask(driverPic,pictureID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else
			new DownloadImageTask(driverPic,pictureID).execute();
	}
	/**
	 * Loads the driver picture in the background and puts it into the given ImageView.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		int pictureID=0;

		public DownloadImageTask(ImageView bmImage, int pictureID) {
			this.bmImage = bmImage;
			this.pictureID=pictureID;
		}
		@Override
		protected Bitmap doInBackground(String... strings) {
				// Requests "<id>.png" from IP1 over plain HTTP. Any failure falls back to
				// profile.png. If both fail, the result is null and onPostExecute leaves the view
				// empty.
				String urldisplay = "http://" + DataService.IP1 + "/mc/pi/" + String.valueOf(pictureID) + ".png";
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(new java.net.URL(urldisplay).openStream());
				} catch (Exception e) {
					try {
						urldisplay="http://"+DataService.IP1+"/mc/pi/profile.png";
						bitmap = BitmapFactory.decodeStream(new java.net.URL(urldisplay).openStream());
					} catch (Exception e2) {

					}
				}
				return bitmap;
		}
		protected void onPostExecute(Bitmap result) {
			try {
				bmImage.setImageBitmap(result);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Always consumes the back key, so the screen cannot be left with it. Back closes the pay
	 * panel if it is open; otherwise it shows an alert.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(payStartL.getVisibility()==View.VISIBLE)
				payStartL.setVisibility(View.GONE);
			else
				DataService.showAlert(this, "\u062f\u0631 \u062d\u0627\u0644 \u0633\u0631\u0648\u064a\u0633", "\u0634\u0645\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0633\u0631\u0648\u064a\u0633 \u0647\u0633\u062a\u064a\u062f. \u0628\u0631\u0627\u06cc \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0627\u0632 \u06af\u0632\u064a\u0646\u0647 \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f",
						"\u0628\u0644\u0647", "", null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Asks the call relay at call_url to connect driver and passenger, and only prints the reply.
	 */
	class SecureCallTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			URL url = null;
			HttpURLConnection connection = null;
			String JsonResponse = null;
			BufferedReader reader = null;
			try {
				// Writes the leading 0 back into DataService, so the change persists after this
				// task. An empty number makes charAt throw, which is caught and returns null.
				if(DataService.driverMobile.charAt(0)!='0')
					DataService.driverMobile="0"+DataService.driverMobile;
				if(DataService.Mobile.charAt(0)!='0')
					DataService.Mobile="0"+DataService.Mobile;
				// Fills the [DR] and [CU] placeholders in call_url with the driver's and the
				// passenger's numbers.
				String urlstr=DataService.call_url.replace("[DR]", DataService.driverMobile.trim());
				urlstr=urlstr.replace("[CU]",DataService.Mobile.trim());
				url = new URL(urlstr);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				connection.connect();
				int responseCode = connection.getResponseCode();
				StringBuilder buffer = null;
				// The body is read only for HTTP 200; any other status returns null.
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					buffer = new StringBuilder();
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String t;
					while ((t = reader.readLine()) != null) {
						buffer.append(t + "\n");
					}
				}
				connection.disconnect();
				if (buffer != null)
					JsonResponse = buffer.toString();
				return JsonResponse;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return JsonResponse;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			System.out.println(result);
		}
	}
	/**
	 * Switches the pay panel between charging the account (true) and paying for the service
	 * (false), setting the label, the button text and a suggested amount.
	 */
	public void setPayB(boolean p){
		isCharge=p;
		if(p){
			paylabel.setText("\u0645\u0648\u062c\u0648\u062f\u06cc \u06a9\u0627\u0641\u06cc \u0646\u064a\u0633\u062a. \u0645\u0628\u0644\u063a \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0628\u0631\u0627\u06cc \u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f("+DataService.moneyStr+")");
			paydueB.setText("\u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628");
			// Suggested charge: 10 for another currency, 100000 for rial, 10000 otherwise.
			if(DataService.isothercurency)
				priceE.setText("10");
			else if(DataService.isrial)
				priceE.setText("100000");
			else
				priceE.setText("10000");
		}else{
			paylabel.setText("\u0645\u0628\u0644\u063a \u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 ("+DataService.moneyStr+")");
			paydueB.setText("\u067e\u0631\u062f\u0627\u062e\u062a");
			// Suggests what remains due, rounded, with 0 when nothing remains. finalValue 12000
			// and prvPayment 5000 give "7000".
			if(Math.round(finalValue-prvPayment)<=0)
				priceE.setText("0");
			else
				priceE.setText(String.valueOf(Math.round(finalValue-prvPayment)));
		}	
	}
	/**
	 * Fetches the balance and the amount already paid (mudebt) and fills the pay panel from them.
	 */
	class getBalance extends AsyncTask<String, String, String>
	{
		ProgressDialog progDailog;
		String s="";
		public getBalance() {			
		}
		protected void onPreExecute()
		{
			super.onPreExecute();
			progDailog = new ProgressDialog(ServiceActivity.this);
			progDailog.setMessage("\u0628\u0631\u0631\u0633\u06cc \u0648\u0636\u0639\u064a\u062a \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(true);
			progDailog.show();
		}
		@Override
		protected String doInBackground(String... param)
		{
			try
			{
				String p = "id=" + DataService.idS;
				p += "&svr=" + String.valueOf(DataService.svrID);
				// A failed post leaves s empty, which onPostExecute reports as a server error.
				s=DataService.post("mudebt", p,0);
			}
			catch (Exception e){

			}
			return null;
		}
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(progDailog!=null)
				progDailog.dismiss();
			// The panel is hidden first, and is shown again only when the whole reply parses.
			payStartL.setVisibility(View.GONE);
			if(s.trim().length()==0 || !s.contains("{") || !s.contains("}")) {
				if(isInside)
					DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
							getString(R.string.ok), "", null);
				return;
			}
			try {
				String x = s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1);
				JSONObject jcontent = new JSONObject(x);
				// res 0 or a missing balance counts as a server error.
				if(jcontent.getInt("res")==0 || jcontent.isNull("b")){
					if(isInside)
						DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
								getString(R.string.ok), "", null);
					return;
				}
				prvPayment=0;
				if(jcontent.isNull("offvalue")){
					finalValue=DataService.finalPrice;
				}else{
					// A static discount is subtracted and clamped at 0, with no rounding.
					if(jcontent.getBoolean("offisstatic")){
						finalValue=DataService.finalPrice-jcontent.getDouble("offvalue");
						if(finalValue<0)
							finalValue=0;
					}else{
						// A percentage discount is rounded to 1000 for rial, 100 otherwise and 1
						// for another currency. For example, 47000 at 10% gives 42300, then 42.3,
						// then 42, then 42000.
						finalValue=DataService.finalPrice*(1-jcontent.getDouble("offvalue")/100);
						if(finalValue<0)
							finalValue=0;
						int roun=1000;
						if(!DataService.isrial)
							roun=100;
						if(DataService.isothercurency)
							roun=1;
						finalValue=Math.round(finalValue/roun)*roun;
					}
				}
				String txt="";
				// Directpay mode shows no balance line.
				if(DataService.directpay){
					// In directpay mode the panel always pays for the service, less any earlier
					// payment.
					if(!jcontent.isNull("pay")){
						txt+="  \u067e\u0631\u062f\u0627\u062e\u062a\u06cc : "+String.valueOf(Math.round(jcontent.getDouble("pay"))+" "+DataService.moneyStr);
						prvPayment=jcontent.getDouble("pay");
					}
					setPayB(false);
					txt+="\n\u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0633\u0631\u0648\u064a\u0633 : "+String.valueOf(Math.round(DataService.finalPrice)+" "+DataService.moneyStr);
				}else {
					txt="\u0645\u0648\u062c\u0648\u062f\u06cc : "+String.valueOf(Math.round(jcontent.getDouble("b"))+" "+DataService.moneyStr);
					if(!jcontent.isNull("pay")){
						txt+="  \u067e\u0631\u062f\u0627\u062e\u062a\u06cc : "+String.valueOf(Math.round(jcontent.getDouble("pay"))+" "+DataService.moneyStr);
						prvPayment=jcontent.getDouble("pay");
					}
					txt+="\n\u0645\u0628\u0644\u063a \u067e\u0627\u064a\u0647 \u0633\u0631\u0648\u064a\u0633 : "+String.valueOf(Math.round(DataService.finalPrice)+" "+DataService.moneyStr);
					balance=jcontent.getDouble("b");
					// Pay mode is chosen when the balance covers what remains due, otherwise
					// charge mode. Balance 30000, finalValue 42000 and prvPayment 0 give charge
					// mode.
					if(balance>=(finalValue-prvPayment))
						setPayB(false);
					else
						setPayB(true);
				}
				// The discounted price line is added only when the server sent a discount.
				if(!jcontent.isNull("offvalue")){
					txt+="\n\u0628\u0627 \u0627\u0639\u0645\u0627\u0644 \u062a\u062e\u0641\u064a\u0641 : "+String.valueOf(Math.round(finalValue)+" "+DataService.moneyStr);
				}
				balancaL.setText(txt);
				payStartL.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
			
		}
	}
	/**
	 * Sends the payment amount v, in the units typed by the user, to the server.
	 */
	class setPay extends AsyncTask<String, String, String>
	{
		ProgressDialog progDailog;
		String s="";
		double v=0;
		public setPay(double v) {
			this.v=v;
		}
		protected void onPreExecute()
		{
			super.onPreExecute();
			progDailog = new ProgressDialog(ServiceActivity.this);
			progDailog.setMessage("\u062b\u0628\u062a \u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u062f\u0631 \u0633\u0631\u0648\u0631...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(true);
			progDailog.show();
		}
		@Override
		protected String doInBackground(String... param)
		{
			try
			{
				String p = "id=" + DataService.idS;
				p += "&v=" + String.valueOf(v);
				p += "&svr=" + String.valueOf(DataService.svrID);
				// serveronly goes straight to the client URL; otherwise the request goes through
				// DataService.post.
				if(DataService.serveronly)
					s=DataService.postOne(DataService.getUrl(DataService.ClientIP,"setpay"),p,0);
				else
					s=DataService.post("setpay", p,0);
			}
			catch (Exception e){

			}
			return null;
		}
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if(progDailog!=null)
				progDailog.dismiss();
			// An empty or 1-character reply, or one containing "false", is a server error, and
			// this check comes before "nocreadit". Only the remaining replies count as success,
			// which closes the panel.
			if(s.length()<=1 || s.contains("false")) {
				if(isInside)
					DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr),
						getString(R.string.serverErrFull), getString(R.string.ok), "", null);
			}else if(s.contains("nocreadit")){
				if(isInside)
					DataService.showAlert(ServiceActivity.this, "\u0645\u0648\u062c\u0648\u062f \u0646\u0627\u06a9\u0627\u0641\u06cc",
						"\u0645\u0648\u062c\u0648\u062f\u06cc \u062d\u0633\u0627\u0628 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u067e\u0631\u062f\u0627\u062e\u062a \u0627\u064a\u0646 \u0645\u0628\u0644\u063a \u06a9\u0627\u0641\u06cc \u0646\u064a\u0633\u062a", getString(R.string.ok),
						"", null);
			}else {
				payStartL.setVisibility(View.GONE);
				if (isInside)
					DataService.showAlert(ServiceActivity.this, "\u067e\u0631\u062f\u0627\u062e\u062a \u0645\u0648\u0641\u0642",
							"\u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f", getString(R.string.ok), "", null);
				else
					Toast.makeText(ServiceActivity.this,
							"\u067e\u0631\u062f\u0627\u062e\u062a\u06cc \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
			}
		}
	}
}
