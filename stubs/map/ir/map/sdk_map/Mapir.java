/* Stand-in for the map.ir SDK set-up (not served): keeps the application context and the API key. */
package ir.map.sdk_map;

import android.content.Context;

public class Mapir {
    private static Mapir instance;
    private final Context context;
    private final String apiKey;

    private Mapir(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static synchronized Mapir getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) instance = new Mapir(context.getApplicationContext(), apiKey);
        return instance;
    }

    public String getApiKey() { return apiKey; }
}
