/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapboxMap {
    private final MapView view;
    private Style style;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);

    MapboxMap(MapView view) { this.view = view; }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** The style "loads" on the next pass of the main thread; its uri is kept, nothing is fetched. */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded loaded) {
        final Style s = new Style(builder.getUri());
        view.post(() -> {
            style = s;
            loaded.onStyleLoaded(s);
        });
    }

    public Style getStyle() { return style; }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) { camera = update.getCameraPosition(camera); }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** A plain bitmap of the view's size (one colour), as no map is drawn. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap b = Bitmap.createBitmap(Math.max(view.getWidth(), 200), Math.max(view.getHeight(), 120), Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 220, 200));
        callback.onSnapshotReady(b);
    }
}
