package ca.caltedor.meescan;

import org.json.JSONObject;

/**
 * Receives the outcome of an ApiRequest on the main thread. error is the HTTP status, 0 when there
 * was no connection and -1 when the body was not a JSON object.
 */
interface ApiCallback {
	void onSuccess(JSONObject data);
	void onError(int error, String message, JSONObject data);
}
