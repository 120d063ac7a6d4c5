/*
 * Gets one position that is accurate enough and trades it for an activation code, or gives up
 * after a timeout. start checks permission, asks for the last known location and for high-accuracy
 * updates, and posts a timeout of maxTime milliseconds. Each fix goes through checkAccuracy, and a
 * qualifying one stops updates and the timeout before requesting the code from LibrarySession.
 * finish reports only once, on the UI thread, storing the code as the library code on success.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

class TimedLocationFinder implements LocationListener {
    private FusedLocationProviderClient fusedClient;
    private com.google.android.gms.location.LocationCallback locationCallback;
    private Handler timeoutHandler = null;
    private Runnable timeoutRunnable = null;
    private Activity activity;
    private double maxAccuracy;
    private LocationCallback callback;
    /**
     * Set by the first finish; any later call, such as a timeout racing a server reply, is
     * ignored.
     */
    private boolean finished = false;

    private void checkAccuracy(Location loc) {
        // A fix without accuracy counts as 0, so it passes whenever maxAccuracy is above 0. With
        // maxAccuracy 50, a 30 m fix qualifies, while an 80 m fix is ignored and the next update
        // is awaited.
        double accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 0;
        if (accuracy >= 0 && accuracy < maxAccuracy) {
            // Updates and the timeout are stopped before the request, so the timeout cannot report
            // failure while the code is being fetched.
            cleanup();
            LibrarySession.getInstance().requestActivationCode(loc.getLatitude(), loc.getLongitude(), accuracy, new ActionCallback() {
                @Override
                public void onResult(boolean success, String result) {
                    if (success) {
                        finish(true, result);
                    } else {
                        finish(false, null);
                    }
                }
            });
        }
    }

    /**
     * Synchronized together with the finished flag so only the first result reaches the callback.
     * The callback itself always runs on the activity's UI thread.
     */
    private synchronized void finish(final boolean success, final String code) {
        if (finished) return;
        finished = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    // The code is stored before the callback runs, so the callback already sees
                    // the new library code.
                    LibrarySession.getInstance().setLibraryCode(code);
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
                cleanup();
            }
        });

    }

    /**
     * Can run more than once, from checkAccuracy and again from finish; the null checks make
     * repeat calls do nothing.
     */
    private void cleanup() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = null;
        timeoutRunnable = null;
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        fusedClient = null;
    }

    /**
     * maxTime is in milliseconds. Missing permission reports failure at once, without a client or
     * timeout.
     */
    void start(Activity activity, final int maxTime, double maxAccuracy, LocationCallback callback) {
        this.callback = callback;
        this.activity = activity;
        this.maxAccuracy = maxAccuracy;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            finish(false, null);
            return;
        }
        fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        // A cached fix may already be accurate enough, so this can finish before any fresh update
        // arrives.
        fusedClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                onLocationChanged(location);
            }
        });
        fusedClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null);

        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                finish(false, null);
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, maxTime);

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            checkAccuracy(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
