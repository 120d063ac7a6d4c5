/*
 * Sends one HTTP call and turns the reply into an ApiCallback result. Parameters are added with
 * put. send then runs exchange on a new thread to get the raw status and body, and deliver parses
 * the body as JSON and posts the matching callback to the main looper. All put calls belong before
 * send, since that thread reads the same buffer.
 */
package ca.caltedor.meescan;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the API: URL baseUrl + "/" + endpoint, parameters in the query string for GET and
 * as a UTF-8 form body otherwise. The HTTP exchange runs on a background thread and the callback
 * on the main thread.
 */
class ApiRequest {

	private final String method;
	private final String url;
	/**
	 * Encoded name=value pairs joined by '&', used as the query string or as the form body.
	 */
	private final StringBuilder params = new StringBuilder();

	ApiRequest(String method, String baseUrl, String endpoint) {
		this.method = method;
		this.url = baseUrl + "/" + endpoint;
	}

	/**
	 * A null value leaves the parameter out.
	 */
	void put(String name, String value) {
		if (value == null) {
			return;
		}
		try {
			if (params.length() > 0) {
				params.append('&');
			}
			// URLEncoder turns a space into '+' and '&' into %26, so a value can't split a pair.
			params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	void send(final ApiCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(callback, exchange());
			}
		}).start();
	}

	/**
	 * Returns the status and the body's text, or status 0 when no connection could be made.
	 */
	private Object[] exchange() {
		try {
			boolean get = "GET".equals(method);
			HttpURLConnection connection = (HttpURLConnection) new URL(
					get && params.length() > 0 ? url + "?" + params : url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (!get) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(params.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// Statuses from 400 up carry their body on the error stream, which can be null; the
			// body then stays empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return new Object[]{status, body.toString("UTF-8")};
		} catch (IOException e) {
			// Any I/O failure, timeouts included, becomes status 0 with no body.
			return new Object[]{0, null};
		}
	}

	private static void deliver(final ApiCallback callback, Object[] reply) {
		final int status = (Integer) reply[0];
		JSONObject parsed = null;
		if (reply[1] != null) {
			try {
				parsed = new JSONObject((String) reply[1]);
			} catch (JSONException e) {
				parsed = null;
			}
		}
		final JSONObject data = parsed;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checks run in this order: no connection, then an unparsable body, then the
				// status. Only 200 is success; a 404 with a JSON body gives onError(404, its
				// message field or null, the body).
				if (status == 0) {
					callback.onError(0, null, null);
				} else if (data == null) {
					callback.onError(-1, null, null);
				} else if (status == 200) {
					callback.onSuccess(data);
				} else {
					callback.onError(status, data.optString("message", null), data);
				}
			}
		});
	}
}
