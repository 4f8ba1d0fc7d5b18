/* Stand-in for the Mapbox map SDK (a native renderer that cannot load here): draws nothing, keeps what the app sets. */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {
    private final Style style;
    private final List<Symbol> symbols = new ArrayList<>();
    private boolean iconAllowOverlap;
    private Float[] iconTranslate;
    private String iconRotationAlignment;

    public SymbolManager(MapView mapView, MapboxMap map, Style style) { this.style = style; }

    /** Like the real one, refuses an icon that the style does not hold. */
    public Symbol create(SymbolOptions options) {
        if (style.getImage(options.iconImage) == null) throw new IllegalArgumentException("no image: " + options.iconImage);
        Symbol s = new Symbol(options);
        symbols.add(s);
        return s;
    }

    public void delete(Symbol symbol) { symbols.remove(symbol); }

    public void setIconAllowOverlap(boolean value) { iconAllowOverlap = value; }

    public void setIconTranslate(Float[] value) { iconTranslate = value; }

    public void setIconRotationAlignment(String value) { iconRotationAlignment = value; }
}
