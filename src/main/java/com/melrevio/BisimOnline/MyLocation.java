package com.melrevio.BisimOnline;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the phone's position in DataService (myLat, myLng) for the map screens: the last known
 * position at once, then each update from the GPS and network providers.
 */
public class MyLocation {
	final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			keep(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public void getLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (!lm.isProviderEnabled(provider))
					continue;
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && DataService.myLat == 0)
					keep(last);
				lm.requestLocationUpdates(provider, 10000, 10, listener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// no location permission: the map screens start from the chosen points instead
			}
		}
	}

	static void keep(Location location) {
		DataService.myLat = location.getLatitude();
		DataService.myLng = location.getLongitude();
	}
}
