// Stand-in for the fused location client: last location, availability and updates come from the
// GPS provider of android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import c.a.a.a.e.Task;

public class b_2 {
    private final LocationManager manager;
    private final Map<d, LocationListener> listeners = new HashMap<>();

    b_2(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location, null when there is none. */
    public Task<Location> o() {
        return new Task<>(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    public Task<LocationAvailability> p() {
        return new Task<>(new LocationAvailability(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
    }

    public void r(LocationRequest request, final d callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.b(new LocationResult(location));
            }
        };
        listeners.put(callback, listener);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    public void q(d callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
