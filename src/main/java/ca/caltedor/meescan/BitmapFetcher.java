/*
 * Downloads one image URL on a new thread and decodes it into a Bitmap, then posts onLoaded or
 * onFailure to the main looper.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and decodes an image on a background thread; the listener runs on the main thread.
 */
class BitmapFetcher {

	private final String url;

	BitmapFetcher(String url) {
		this.url = url;
	}

	void load(final BitmapLoadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Only a 200 reply is decoded; any other status ends in onFailure.
					if (connection.getResponseCode() == 200) {
						try (InputStream in = connection.getInputStream()) {
							// decodeStream returns null for data it cannot decode, which also ends
							// in onFailure.
							bitmap = BitmapFactory.decodeStream(in);
						}
					}
				} catch (IOException e) {
					// Connection and read errors lead to onFailure as well.
					bitmap = null;
				}
				final Bitmap result = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onLoaded(result);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		}).start();
	}
}
