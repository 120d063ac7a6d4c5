/*
 * Completes a patronInfo request for LibrarySession: on success it copies the account summary into
 * the session, marks the session active, records the login in LoginHistoryStore and then loads the
 * session's items. The caller's PatronCallback is answered by SessionSyncCallback once that load
 * finishes, or right away on error with any amount_owing the error data carries.
 */
package ca.caltedor.meescan;

import org.json.JSONException;
import org.json.JSONObject;

class PatronInfoHandler implements ApiCallback {

	final LibrarySession session;
	final PatronCallback callback;

	PatronInfoHandler(LibrarySession session, PatronCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	@Override
	public void onError(int error, String message, JSONObject data) {
		double amountOwing = data != null ? data.optDouble("amount_owing", 0) : 0;
		callback.onResult(false, session.errorMessage(error, message), amountOwing);
	}

	@Override
	public void onSuccess(JSONObject data) {

		session.patronEmail = data.optString("email");

		// A nonzero use_email_instead_of_name parameter shows the email in place of the name.
		boolean useEmailAsName = session.getLibraryIntParameter("use_email_instead_of_name", 0) != 0;
		session.setPatronName(useEmailAsName ? session.patronEmail : data.optString("name"));

		session.phoneNumber = data.optString("phone_number");

		session.canCheckout = data.optBoolean("can_checkout");
		session.canCheckin = data.optBoolean("can_checkin");
		session.canCheckinKnown = data.has("can_checkin");

		session.message = data.optString("message");

		session.chargedItemsCount = data.optInt("charged_items_count", -1);
		session.holdItemsCount = data.optInt("hold_items_count", -1);
		session.unavailableHoldsCount = data.optInt("unavailable_holds_count", -1);
		session.overdueItemsCount = data.optInt("overdue_items_count", -1);
		session.recallItemsCount = data.optInt("recall_items_count", -1);

		session.feeAmount = data.optString("fee_amount");
		session.amountOwing = data.optDouble("amount_owing", 0);

		// A malformed pickup object keeps the -1 that loadPatronInfo set.
		try {
			session.curbsideStatus = data.has("curbside_pickup_request")
					? data.getJSONObject("curbside_pickup_request").optInt("status", -1)
					: -1;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Must be set before loadSessionItems, which fails while the session is inactive.
		session.sessionActive = true;

		// Built after setPatronName so the entry records the name just received.
		LoginHistoryEntry entry = new LoginHistoryEntry(
				session.patronCode,
				session.patronDisplayCode,
				session.patronName,
				session.patronPin,
				session.isSsoEnabled(),
				session.patronCurbsideEmail,
				session.patronCurbsidePhone);

		LoginHistoryStore.getInstance().post(entry);

		session.loadSessionItems(new SessionSyncCallback(this));
	}

}
