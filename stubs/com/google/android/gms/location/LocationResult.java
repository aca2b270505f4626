/*
 * Stand-in for Google Play services location. The fused provider runs inside the Play services
 * app on a phone, which no machine here has; this one hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
