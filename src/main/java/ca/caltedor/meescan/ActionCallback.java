/*
 * Callback for the outcome of an action: a success flag and a message.
 */
package ca.caltedor.meescan;

interface ActionCallback {
	void onResult(boolean success, String message);
}
