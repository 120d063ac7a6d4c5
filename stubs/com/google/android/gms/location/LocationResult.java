// Stand-in for the fused location result: one fix.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    /** The latest fix. */
    public Location getLastLocation() {
        return location;
    }
}
