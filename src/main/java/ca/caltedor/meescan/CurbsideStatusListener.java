/*
 * Lets other screens reload the curbside status or stop its polling.
 */
package ca.caltedor.meescan;

public interface CurbsideStatusListener {
    public void showLoading();
    public void stopPolling();
}
