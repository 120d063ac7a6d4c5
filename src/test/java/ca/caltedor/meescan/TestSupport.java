package ca.caltedor.meescan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ca.caltedor.meescan.stub.StubApiServer;

/**
 * Starts the stub server once for the sandbox, points the app at it, and puts the server and the
 * session singleton back in their first state before each test.
 */
class TestSupport {
	static final StubApiServer server = StubApiServer.start();

	static {
		// The property named by LibrarySession's first hidden string gives the API address.
		System.setProperty("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc", server.url());
	}

	static LibrarySession reset() {
		server.reset();
		LibrarySession session = LibrarySession.getInstance();
		session.setLibraryCode(null);
		session.selectBranch(null);
		session.setPatronCode(null);
		session.setPatronPin(null);
		session.setPatronName(null);
		session.itemReturn = false;
		session.sessionListener = null;
		return session;
	}

	/** Grants location and camera, and enables the GPS provider. */
	static void allowLocation() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void feedFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
	}

	/** Runs the main looper until the condition holds; server replies arrive from other threads. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
