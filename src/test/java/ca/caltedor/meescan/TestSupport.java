package ca.caltedor.meescan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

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
		// Replies still on their way from the last test land first.
		sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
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

	/** The clock moves on a second first: the location manager drops fixes closer together. */
	static void feedFix(double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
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
			sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
