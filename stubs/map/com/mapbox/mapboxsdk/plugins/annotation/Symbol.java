/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {
    private final LatLng latLng;
    private final String iconImage;

    Symbol(SymbolOptions options) {
        this.latLng = options.latLng;
        this.iconImage = options.iconImage;
    }

    public LatLng getLatLng() { return latLng; }

    public String getIconImage() { return iconImage; }
}
