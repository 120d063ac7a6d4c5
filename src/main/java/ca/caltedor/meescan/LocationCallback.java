/*
 * Boolean result callback; its name clashes with the Play services LocationCallback.
 */
package ca.caltedor.meescan;

interface LocationCallback {
	void onResult(boolean result);
}
