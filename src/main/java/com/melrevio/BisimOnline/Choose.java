/*
 * Lets the user fix one trip point by centring the map on it and typing its address, and writes
 * the result into DataService's static fields for the type given by the "type" extra. onCreate
 * fills the title, the address field and, for the origin, the car-type spinner from DataService,
 * then loads the map asynchronously and moves the camera to startPoint. okClick does nothing until
 * the map callback has set mMap; it stores the camera centre and the address, then waits for a map
 * snapshot in DataService.svrBm before finishing. The MapView is given each lifecycle call the
 * activity receives.
 */
package com.melrevio.BisimOnline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Picks a point on the map: the origin (type 1, with the car type), the destination (2) or the
 * second destination (3). The map's centre and the typed address are kept under that type's
 * names, with a snapshot of the map for CabStart. Types 2 and 3 can also store "no destination"
 * ("-").
 */
public class Choose extends AppCompatActivity {
	/**
	 * Defaults to the origin; any value other than 1 or 2 is handled as the second destination in
	 * every branch below.
	 */
	int type = 1;
	MapView mapView;
	MapboxMap mMap;
	EditText adrE;
	Spinner carS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		// Without extras the screen stays on type 1.
		if (getIntent().getExtras() != null)
			type = getIntent().getExtras().getInt("type", 1);
		TextView titleT = (TextView) findViewById(R.id.titleT);
		titleT.setTypeface(DataService.Titr);
		titleT.setText(type == 1 ? "انتخاب مبدا" : type == 2 ? "انتخاب مقصد" : "انتخاب مقصد دوم");
		adrE = (EditText) findViewById(R.id.adrE);
		adrE.setTypeface(DataService.Yekan);
		String address = type == 1 ? DataService.fromAddress : type == 2 ? DataService.toAddress : DataService.to2Address;
		// "-" is the no-destination marker written by noDestClick, so it is not shown as an
		// address and the field stays empty.
		if (!address.trim().equals("-"))
			adrE.setText(address);
		((Button) findViewById(R.id.okB)).setTypeface(DataService.Titr);
		carS = (Spinner) findViewById(R.id.carS);
		if (type == 1) {
			// Spinner positions line up with carTypIds indices because applySettings fills
			// carTypNames and carTypIds from the same "cars" array in the same order.
			carS.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, DataService.carTypNames));
			// Selects the position whose id equals the current carType; if none matches the
			// spinner keeps its first item, and with duplicate ids the last match wins.
			for (int i = 0; i < DataService.carTypIds.length; i++)
				if (DataService.carTypIds[i] == DataService.carType)
					carS.setSelection(i);
			// Only destinations can be cleared, so the origin screen hides the no-destination
			// button.
			findViewById(R.id.noDestB).setVisibility(View.GONE);
		} else
			carS.setVisibility(View.GONE);

		mapView = (MapView) findViewById(R.id.map_view);
		// The MapView gets the saved state before getMapAsync, and the overrides at the end
		// forward the rest of the activity lifecycle to it.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				// mMap stays null until this callback, which okClick checks, so a tap on OK before
				// the map is ready is ignored.
				mMap = mapboxMap;
				// The style-loaded callback is empty, so the camera is moved without waiting for
				// the style.
				mapboxMap.setStyle(new Style.Builder().fromUri("https://map.ir/vector/styles/main/main_mobile_style.json"), new Style.OnStyleLoaded() {
					@Override
					public void onStyleLoaded(Style style) {
					}
				});
				mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint(), 15));
			}
		});
	}

	/** The phone's position, else the point already chosen for this type, else the city centre. */
	LatLng startPoint() {
		// Zero marks an unknown position, both for myLat and for the stored points, which
		// clearService and noDestClick reset to 0.
		if (DataService.myLat != 0)
			return new LatLng(DataService.myLat, DataService.myLng);
		double lat = type == 1 ? DataService.fromLat : type == 2 ? DataService.toLat : DataService.to2Lat;
		double lng = type == 1 ? DataService.fromLng : type == 2 ? DataService.toLng : DataService.to2Lng;
		if (lat != 0)
			return new LatLng(lat, lng);
		// Fixed fallback centre when neither the phone's position nor a stored point is known.
		return new LatLng(35.6997, 51.3380);
	}

	public void okClick(View v) {
		if (mMap == null)
			return;
		// The chosen point is the map centre under the fixed marker, not a tapped position.
		LatLng c = mMap.getCameraPosition().target;
		String address = adrE.getText().toString().trim();
		if (type == 1) {
			DataService.fromLat = c.getLatitude();
			DataService.fromLng = c.getLongitude();
			DataService.fromAddress = address;
			// Position -1 means nothing is selected, and an empty carTypIds leaves an empty
			// spinner, so both are skipped and carType stays as it was.
			if (carS.getSelectedItemPosition() >= 0 && DataService.carTypIds.length > 0)
				DataService.carType = DataService.carTypIds[carS.getSelectedItemPosition()];
		} else if (type == 2) {
			DataService.toLat = c.getLatitude();
			DataService.toLng = c.getLongitude();
			DataService.toAddress = address;
		} else {
			DataService.to2Lat = c.getLatitude();
			DataService.to2Lng = c.getLongitude();
			DataService.to2Address = address;
		}
		// finish runs in the snapshot callback, so svrBm is already set when CabStart comes back
		// to the front.
		mMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				DataService.svrBm = snapshot;
				finish();
			}
		});
	}

	public void noDestClick(View v) {
		// Reachable only for types 2 and 3 because onCreate hides the button for the origin;
		// coordinates 0 and address "-" are the no-destination marker.
		if (type == 2) {
			DataService.toLat = 0;
			DataService.toLng = 0;
			DataService.toAddress = "-";
		} else {
			DataService.to2Lat = 0;
			DataService.to2Lng = 0;
			DataService.to2Address = "-";
		}
		finish();
	}

	public void aboutClick(View v) {
		startActivity(new Intent(this, About.class));
	}

	public void balanceClick(View v) {
		startActivity(new Intent(this, BalanceActivity.class));
	}

	public void backClick(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves without storing anything, so DataService keeps the values it had.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each of these overrides passes the matching lifecycle call to the MapView after the
	 * activity's own.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
