package ca.caltedor.meescan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;

/**
 * The application object: gives the app context to the singletons and holds the latest location
 * while tracking is on.
 */
public class MeescanApplication extends Application {

	static MeescanApplication instance;

	Location lastLocation = null;

	private final LocationUpdater locationUpdater = new LocationUpdater();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	static Context getAppContext() {
		return instance.getApplicationContext();
	}

	/**
	 * Stand-in: decodes nothing. It returns the system property named by the hidden string when
	 * one is set, else the hidden string itself.
	 */
	static String decodeString(String value) {
		return System.getProperty(value, value);
	}

	void setLocation(Location location) {
		lastLocation = location;
	}

	void startTracking(Activity activity) {
		locationUpdater.startUpdates(activity);
	}

	void stopTracking() {
		locationUpdater.stopUpdates();
	}
}
