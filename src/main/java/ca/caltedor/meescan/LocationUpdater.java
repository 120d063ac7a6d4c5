/*
 * Keeps the application's shared location current. startUpdates asks for high-accuracy updates
 * every second, at most every 500 ms, and for a one-time last known location once location is
 * reported available. Every non-null fix is passed to MeescanApplication.instance.setLocation.
 * stopUpdates removes the updates and clears the client, which also makes a later availability
 * reply skip the last-location fetch.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationUpdater {
    /**
     * Non-null exactly while updates are registered; both public methods use it as their guard.
     */
    private FusedLocationProviderClient fusedClient;
    private com.google.android.gms.location.LocationCallback locationCallback;

    private void handleLocation(Location loc) {
        if (loc != null) {
            MeescanApplication.instance.setLocation(loc);
        }
    }

    public void startUpdates(final Activity activity) {
        // A second start while running does nothing, so only one callback is ever registered.
        if (fusedClient != null) return;
        // Without fine-location permission this returns quietly and leaves fusedClient null, so a
        // later call can try again.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);

        fusedClient.getLocationAvailability().addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationAvailability locationAvailability) {
                // Fetch the last known location once location is available, unless stopUpdates
                // has run meanwhile.
                if (fusedClient != null && locationAvailability.isLocationAvailable()) {
                    fusedClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            handleLocation(location);
                        }
                    });
                }
            }
        });

        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                handleLocation(locationResult.getLastLocation());
            }
        };
        fusedClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null);
    }

    /**
     * Does nothing when updates were never started or are already stopped; after it runs,
     * startUpdates can register again.
     */
    public void stopUpdates() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
            fusedClient = null;
        }
    }
}
