// Stand-in for the fused location request: only the update interval is used by the client.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public static LocationRequest k() {
        return new LocationRequest();
    }

    public LocationRequest o(int priority) {
        return this;
    }

    public LocationRequest n(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest m(long fastestInterval) {
        return this;
    }
}
