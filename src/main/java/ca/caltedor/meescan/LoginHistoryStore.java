/*
 * Keeps the sign-in list as one JSON string under the key loginHistory. Each change reads the
 * whole list with getEntries, edits it in memory and writes all of it back through save.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-ins of this device, newest first, one per patron code, kept as a JSON array in the
 * default preferences so it lasts across launches.
 */
class LoginHistoryStore {

	private static final LoginHistoryStore instance = new LoginHistoryStore();

	static LoginHistoryStore getInstance() {
		return instance;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());
	}

	List<LoginHistoryEntry> getEntries() {
		List<LoginHistoryEntry> entries = new ArrayList<>();
		try {
			// A missing key reads as an empty array, giving an empty list.
			JSONArray array = new JSONArray(preferences().getString("loginHistory", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// Absent text fields become null, except patronCode, which becomes an empty
				// string; an absent useLoginProvider becomes false.
				entries.add(new LoginHistoryEntry(o.optString("patronCode"), o.optString("displayCode", null),
						o.optString("name", null), o.optString("pin", null), o.optBoolean("useLoginProvider"),
						o.optString("curbsideEmail", null), o.optString("curbsidePhone", null)));
			}
		} catch (JSONException e) {
			// A malformed stored value ends the read; entries parsed before it are still returned.
			e.printStackTrace();
		}
		return entries;
	}

	/**
	 * Puts the entry first, replacing an older entry of the same patron code.
	 */
	void post(LoginHistoryEntry entry) {
		List<LoginHistoryEntry> entries = getEntries();
		// Example: posting a new A to [B, A, C] gives [A, B, C].
		removeCode(entries, entry.patronCode);
		entries.add(0, entry);
		save(entries);
	}

	void removePatron(String patronCode) {
		List<LoginHistoryEntry> entries = getEntries();
		removeCode(entries, patronCode);
		save(entries);
	}

	private static void removeCode(List<LoginHistoryEntry> entries, String patronCode) {
		// Walking backwards keeps the indices of unvisited entries valid as entries are removed.
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).patronCode.equals(patronCode)) {
				entries.remove(i);
			}
		}
	}

	private void save(List<LoginHistoryEntry> entries) {
		JSONArray array = new JSONArray();
		try {
			for (LoginHistoryEntry e : entries) {
				// put with a null value drops the key, so null fields are left out and read back
				// as null.
				array.put(new JSONObject().put("patronCode", e.patronCode).put("displayCode", e.displayCode)
						.put("name", e.name).put("pin", e.pin).put("useLoginProvider", e.useLoginProvider)
						.put("curbsideEmail", e.curbsideEmail).put("curbsidePhone", e.curbsidePhone));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// the next getEntries sees the change.
		preferences().edit().putString("loginHistory", array.toString()).apply();
	}
}
