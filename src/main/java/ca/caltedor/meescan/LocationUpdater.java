package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

/**
 * Keeps MeescanApplication's location current while tracking is on. A started updater stays
 * started until stopUpdates.
 */
public class LocationUpdater {
    private com.google.android.gms.location.b_2 fusedClient;
    private com.google.android.gms.location.d locationCallback;

    /**
     * Null fixes are dropped, so the stored location is never cleared from here.
     */
    private void handleLocation(Location loc) {
        if (loc != null) {
            MeescanApplication.instance.setLocation(loc);
        }
    }

    public void startUpdates(final Activity activity) {
        // Calling start twice is harmless: a running client is kept.
        if (fusedClient != null) return;
        // Without ACCESS_FINE_LOCATION granted nothing starts, and fusedClient stays null so a
        // later call can retry.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedClient = com.google.android.gms.location.f.a(activity);
        LocationRequest locationRequest = LocationRequest.k();
        locationRequest.o(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.n(1000);
        locationRequest.m(500);

        fusedClient.p().d(new c.a.a.a.e.d<LocationAvailability>() {
            @SuppressLint("MissingPermission")
            @Override
            public void a(LocationAvailability locationAvailability) {
                // Fetch the last known location once location is available, unless stopUpdates
                // has run meanwhile.
                if (fusedClient != null && locationAvailability.k()) {
                    fusedClient.o().c(activity, new c.a.a.a.e.d<Location>() {
                        @Override
                        public void a(Location location) {
                            handleLocation(location);
                        }
                    });
                }
            }
        });

        locationCallback = new com.google.android.gms.location.d() {
            @Override
            public void b(LocationResult locationResult) {
                Location lastLocation = locationResult.k();
                handleLocation(lastLocation);
            }
        };
        fusedClient.r(
                locationRequest,
                locationCallback,
                null);
    }

    /**
     * Clearing fusedClient lets startUpdates begin again.
     */
    public void stopUpdates() {
        if (fusedClient != null) {
            fusedClient.q(locationCallback);
            fusedClient = null;
        }
    }
}
