/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
}
