/*
 * Reports how ending a session went, with any receipt email and a message.
 */
package ca.caltedor.meescan;

interface EndSessionCallback {
	void onResult(boolean success, String emailForReceipt, String message);
}
