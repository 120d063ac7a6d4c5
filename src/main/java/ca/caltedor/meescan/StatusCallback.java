/*
 * Delivers a curbside pickup status, or an error message, from a status request.
 */
package ca.caltedor.meescan;

interface StatusCallback {
	void onResult(CurbsideStatus status, String error);
}
