// Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
// needs Google Play services on a phone. Not the real library: it hands on to Android's
// LocationManager (GPS provider) and has only the members the app calls.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
