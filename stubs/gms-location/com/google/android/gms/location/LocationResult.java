// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// needs Google Play services on a phone. Not the real library: it hands on to Android's
// LocationManager (GPS provider) and has only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
