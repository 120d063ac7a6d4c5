/*
 * Callback for a patron request's success, message and amount owing.
 */
package ca.caltedor.meescan;

interface PatronCallback {
	void onResult(boolean success, String message, double amountOwing);
}
