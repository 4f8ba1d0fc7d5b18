/* Stand-in for the map.ir SDK set-up (not served): keeps the API key it is given. */
package ir.map.sdk_map;

import android.content.Context;

public class Mapir {
    private static Mapir instance;
    private final String apiKey;

    private Mapir(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized Mapir getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) instance = new Mapir(apiKey);
        return instance;
    }
}
