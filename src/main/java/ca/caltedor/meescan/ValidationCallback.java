/*
 * Reports whether a check passed, with extra string key–value data alongside.
 */
package ca.caltedor.meescan;

import java.util.Hashtable;

public interface ValidationCallback {
	void onValidated(boolean isValid, Hashtable<String, String> extraData);
}
