/*
 * Reports a profile load: success, an error message and an app URL.
 */
package ca.caltedor.meescan;

interface LibraryProfileCallback {
	void onResult(boolean success, String errorMessage, String appUrl);
}
