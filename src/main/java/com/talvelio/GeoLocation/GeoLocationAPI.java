/*
 * Requests location updates from the fused location provider for JavaScript and answers with
 * either the first reported coordinates or an error once location becomes unavailable. getLocation
 * builds a callback that captures the two JavaScript callbacks. It stores that callback and a
 * fresh client in the fields and then registers the request. Each answering path unregisters the
 * callback from the client, so updates stop as soon as an answer is sent.
 */
package com.talvelio.GeoLocation;

import android.location.Location;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Each getLocation call replaces both fields. The callbacks read the client when they fire rather
 * than when they were created, and each removes itself, not the newest callback.
 */
public class GeoLocationAPI extends ReactContextBaseJavaModule {
    FusedLocationProviderClient fusedLocationProviderClient;
    LocationCallback mLocationCallback;

    public GeoLocationAPI(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "GeoLocationAPI";
    }

    @ReactMethod
    public void getLocation(Callback success, Callback error){

        mLocationCallback = new LocationCallback() {
            @Override

            public void onLocationResult(LocationResult locationResult) {
                // A null result sends nothing back and leaves the request registered, so the next
                // update can still answer.
                if (locationResult == null) {
                    return;
                }
                // only the first reported location is used, then updates stop
                for (Location location : locationResult.getLocations()) {
                    fusedLocationProviderClient.removeLocationUpdates(this);
                    // The reply is a string built by hand, not an object: latitude 41.5 and
                    // longitude 29.25 give {"lat":41.5, "long":29.25}, which the JavaScript side
                    // has to parse.
                    success.invoke("{\"lat\":" + location.getLatitude() + ", \"long\":" + location.getLongitude() + "}");
                    break;

                }
            }
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Only a report that location is unavailable stops the updates; an available
                // report is ignored and the request keeps running.
                if (!locationAvailability.isLocationAvailable()) {
                    fusedLocationProviderClient.removeLocationUpdates(this);
                    error.invoke("Konum bilgisi alınırken hata oluştu. Konum servisinin açık ve yüksek doğruluk modunda olduğundan emin olmalısın.");
                }
            }
        };
        LocationRequest locationRequest = LocationRequest.create();
        // Balanced power accuracy with a one-second interval; setting the fastest interval to the
        // same 1000 ms keeps updates from arriving more often than once per second.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.getReactApplicationContext());
        // The field is assigned before registration, so the client is already set when the
        // callback calls removeLocationUpdates.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
    }
}
