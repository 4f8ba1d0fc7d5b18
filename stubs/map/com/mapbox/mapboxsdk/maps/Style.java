/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private final String uri;
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    Style(String uri) { this.uri = uri; }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        String getUri() { return uri; }
    }

    public String getUri() { return uri; }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public Bitmap getImage(String name) { return images.get(name); }

    public void addSource(Source source) {
        // A duplicate id throws IllegalStateException here, and likewise in addLayer. The Mapbox
        // SDK throws CannotAddSourceException and CannotAddLayerException in these cases instead.
        if (sources.containsKey(source.getId())) throw new IllegalStateException("source exists: " + source.getId());
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) { return sources.get(id); }

    public boolean removeSource(Source source) {
        for (Layer l : layers.values())
            if (l.getSourceId().equals(source.getId())) throw new IllegalStateException("source in use: " + source.getId());
        return sources.remove(source.getId()) != null;
    }

    public void addLayer(Layer layer) {
        if (layers.containsKey(layer.getId())) throw new IllegalStateException("layer exists: " + layer.getId());
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) { return layers.get(id); }

    public boolean removeLayer(Layer layer) { return layers.remove(layer.getId()) != null; }
}
