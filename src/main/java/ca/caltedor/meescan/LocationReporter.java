package ca.caltedor.meescan;

import android.content.Context;
import android.widget.Toast;

import ca.caltedor.meescan.c84095008.R;

/**
 * Shows a figure the opening screen reports in a Toast.
 */
class LocationReporter {
	void report(Context context, double distance) {
		Toast.makeText(context, context.getString(R.string.location_report, distance), Toast.LENGTH_LONG).show();
	}
}
