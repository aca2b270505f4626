/*
 * Stand-in for Google Play services location. The fused provider runs inside the Play services
 * app on a phone, which no machine here has; this one hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
