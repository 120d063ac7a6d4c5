/*
 * Default validation popup: accepts at once with no extra data.
 */
package ca.caltedor.meescan;

import android.content.Context;

public class CurbsidePopup {
    public void validate(Context context, ValidationCallback callback) {
        callback.onValidated(true, null);
    }
}
