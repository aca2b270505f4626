/*
 * Stand-in for Google Play services location. The fused provider runs inside the Play services
 * app on a phone, which no machine here has; this one hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Balanced power accuracy is served by the network provider. A provider that is off, or goes off,
 * is reported to the callback as unavailable.
 */
public class FusedLocationProviderClient {
    private static final String PROVIDER = LocationManager.NETWORK_PROVIDER;

    private final LocationManager locationManager;
    /** Shared by every client, as Play services keys an app's requests by their callback. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A null looper means the calling thread's. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
        }
        if (!locationManager.isProviderEnabled(PROVIDER)) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    callback.onLocationAvailability(new LocationAvailability(false));
                }
            });
            return;
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        listeners.put(callback, listener);
        // Only the interval reaches LocationManager: priority and fastest interval are ignored in
        // this stub, whereas Play services uses them to choose its sources and rate.
        locationManager.requestLocationUpdates(PROVIDER, request.interval, 0, listener, looper);
    }

    /**
     * Returns nothing in this stub, while Play services returns a Task.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
