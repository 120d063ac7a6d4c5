/*
 * Receives a fetched image, or notice that fetching or decoding failed.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

interface BitmapLoadListener {
	void onLoaded(Bitmap bitmap);
	void onFailure();
}
