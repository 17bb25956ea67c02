// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// needs Google Play services on a phone. Not the real library: it hands on to Android's
// LocationManager (GPS provider) and has only the members the app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}

    public void onLocationAvailability(LocationAvailability availability) {}
}
