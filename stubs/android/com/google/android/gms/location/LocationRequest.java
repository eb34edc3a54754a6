// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: the interval
// and the priority (high accuracy adds the GPS provider to the network one).
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval = 60 * 60 * 1000;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }

    String[] providers() {
        return priority == PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
    }
}
