/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current);
}
