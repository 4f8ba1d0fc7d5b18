/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
