/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return current -> new CameraPosition(latLng, zoom);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return current -> new CameraPosition(latLng, current.zoom);
    }
}
