package ca.caltedor.meescan;

import android.graphics.Bitmap;

/**
 * Receives the patron code image as a bitmap, which may be null.
 */
interface PatronCodeImageCallback {
	void onImageLoaded(Bitmap bitmap);
}
