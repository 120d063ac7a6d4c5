/*
 * Single-method listener that is told the session has changed.
 */
package ca.caltedor.meescan;

interface SessionListener {
	void onSessionChanged();
}
