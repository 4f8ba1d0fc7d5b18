/*
 * Sets up the map library once per process at application start, with DataService.mapAPI as its
 * key.
 */
package com.melrevio.BisimOnline;

import android.app.Application;

import ir.map.sdk_map.Mapir;

public class AppController extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Mapir.getInstance(this, DataService.mapAPI);

    }

}
