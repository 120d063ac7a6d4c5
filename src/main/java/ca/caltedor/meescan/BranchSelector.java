package ca.caltedor.meescan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

/**
 * Takes one location fix and reports the branch whose circle holds it: (true, code), or (false,
 * null) for a fix in no branch or no fix before the timeout. It reports once and stops updates.
 */
class BranchSelector {
	private com.google.android.gms.location.b_2 fusedClient;
	private com.google.android.gms.location.d locationCallback;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;
	private BranchCallback callback;

	void findBranch(Activity activity, int timeoutMillis, BranchCallback callback) {
		this.callback = callback;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			finish(false, null);
			return;
		}
		fusedClient = com.google.android.gms.location.f.a(activity);
		LocationRequest locationRequest = LocationRequest.k();
		locationRequest.o(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.n(1000);
		locationRequest.m(500);
		locationCallback = new com.google.android.gms.location.d() {
			@Override
			public void b(LocationResult locationResult) {
				onFix(locationResult.k());
			}
		};
		fusedClient.o().c(activity, new c.a.a.a.e.d<Location>() {
			@Override
			public void a(Location location) {
				onFix(location);
			}
		});
		fusedClient.r(locationRequest, locationCallback, null);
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
			if (branch.radius > 0 && distance[0] <= branch.radius) {
				finish(true, branch.code);
				return;
			}
		}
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
			fusedClient.q(locationCallback);
		}
		done.onBranchResult(inLibrary, branchCode);
	}
}
