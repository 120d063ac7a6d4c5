/*
 * Finishes a patron load: a failed item load makes the session inactive again, then the original
 * callback gets the result with the current amount owing.
 */
package ca.caltedor.meescan;

class SessionSyncCallback implements ActionCallback {

	final PatronInfoHandler handler;

	SessionSyncCallback(PatronInfoHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onResult(boolean success, String errorMessage) {
		if (!success) {
			handler.session.sessionActive = false;
		}
		handler.callback.onResult(success, errorMessage, handler.session.amountOwing);
	}

}
