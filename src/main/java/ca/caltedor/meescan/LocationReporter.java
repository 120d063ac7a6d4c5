package ca.caltedor.meescan;

import android.content.Context;
import android.widget.Toast;

import ca.caltedor.meescan.c84095008.R;

/**
 * Shows the amount owing that the opening screen reports in a Toast.
 */
class LocationReporter {
	void report(Context context, double amountOwing) {
		Toast.makeText(context, context.getString(R.string.location_report, amountOwing), Toast.LENGTH_LONG).show();
	}
}
