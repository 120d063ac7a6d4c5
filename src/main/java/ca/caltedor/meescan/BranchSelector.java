/*
 * Finds the branch the device is at. findBranch asks for the last known location and for live
 * high-accuracy updates, and arms a timeout. onFix tests each fix against the session's branches,
 * and finish delivers the result. The callback field serves as the once-only guard that finish
 * checks and clears.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Takes one location fix and reports the branch whose circle holds it: (true, code), or (false,
 * null) for a fix in no branch or no fix before the timeout. It reports once and stops updates.
 */
class BranchSelector {
	private FusedLocationProviderClient fusedClient;
	private com.google.android.gms.location.LocationCallback locationCallback;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;
	private BranchCallback callback;

	void findBranch(Activity activity, int timeoutMillis, BranchCallback callback) {
		this.callback = callback;
		// Without fine location permission nothing is requested and the result is (false, null) at
		// once.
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
				onFix(locationResult.getLastLocation());
			}
		};
		// The last known location can settle the result before any live update arrives; a null one
		// is skipped.
		fusedClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				onFix(location);
			}
		});
		fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
		// Handler() uses the calling thread's looper, so findBranch must run on a thread that has
		// one, such as the main thread.
		timeoutHandler = new Handler();
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				finish(false, null);
			}
		};
		timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
	}

	private void onFix(Location location) {
		if (location == null) {
			return;
		}
		float[] distance = new float[1];
		for (Branch branch : LibrarySession.getInstance().branches) {
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), branch.latitude, branch.longitude, distance);
			// A radius of 0 or less never matches. With radius 100, a fix 80 m away matches and
			// one 120 m away does not; the first match in list order wins.
			if (branch.radius > 0 && distance[0] <= branch.radius) {
				finish(true, branch.code);
				return;
			}
		}
		// The first usable fix that falls in no branch ends the search; later fixes are not
		// awaited.
		finish(false, null);
	}

	private void finish(boolean inLibrary, String branchCode) {
		if (callback == null) {
			return;
		}
		BranchCallback done = callback;
		callback = null;
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		if (fusedClient != null) {
			fusedClient.removeLocationUpdates(locationCallback);
		}
		done.onBranchResult(inLibrary, branchCode);
	}
}
