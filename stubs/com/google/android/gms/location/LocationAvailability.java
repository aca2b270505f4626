/*
 * Stand-in for Google Play services location. The fused provider runs inside the Play services
 * app on a phone, which no machine here has; this one hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
