/*
 * Handles Yes in the items-received dialog. It hides both buttons and closes the request without
 * notifying the patron. When checkout is asked for, the slide back to the start panel is skipped.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.view.View;

class ReceivedConfirmListener implements DialogInterface.OnClickListener {
    final CurbsidePickupFragment fragment;
    final boolean askToCheckout;

    ReceivedConfirmListener(CurbsidePickupFragment fragment, boolean askToCheckout) {
        this.fragment = fragment;
        this.askToCheckout = askToCheckout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.itemsReceivedButton.setVisibility(View.INVISIBLE);
        fragment.cancelRequestButton.setVisibility(View.INVISIBLE);
        fragment.cancelPickup(false, !askToCheckout, new ReceivedConfirmCallback(this));
    }
}
