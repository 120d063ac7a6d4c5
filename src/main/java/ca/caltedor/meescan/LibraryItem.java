/*
 * Reads one server item object into final fields for its code, title, due date and state.
 */
package ca.caltedor.meescan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the session, read from a server item object; item_code is required.
 */
class LibraryItem {

	enum ItemState { PENDING, CHECKED_OUT }

	final String code;
	final String title;
	final Date dueDate;
	final ItemState state;

	LibraryItem(JSONObject data) throws JSONException, ParseException {
		code = data.getString("item_code");
		title = data.optString("title", null);
		String due = data.optString("due_date", "");
		// A missing or empty due_date leaves dueDate null. Otherwise the text must be in
		// yyyy-MM-dd HH:mm:ss form, read in the device's time zone, or ParseException is thrown.
		dueDate = due.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(due);
		// Any state other than exactly PENDING, including a missing one, counts as checked out.
		state = "PENDING".equals(data.optString("state")) ? ItemState.PENDING : ItemState.CHECKED_OUT;
	}
}
