/*
 * Runs after cancelPickup finishes an items-received close. It restores the status buttons. When
 * the close succeeded and patrons are asked to check out, it switches to tab 0 and shows a
 * checkout reminder.
 */
package ca.caltedor.meescan;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84095008.R;

class ReceivedConfirmCallback implements CurbsidePickupFragment.ResultCallback {
    final ReceivedConfirmListener listener;

    ReceivedConfirmCallback(ReceivedConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success) {
        // The items button follows the same library hide rule as showStatus.
        listener.fragment.itemsReceivedButton.setVisibility(listener.fragment.isHideItemsEnabled() ? View.INVISIBLE : View.VISIBLE);
        listener.fragment.cancelRequestButton.setVisibility(View.VISIBLE);
        if (success && listener.askToCheckout) {
            ((MainActivity)listener.fragment.getActivity()).selectTab(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(listener.fragment.getActivity());
            builder.setTitle(listener.fragment.getString(R.string.curbside_itemm_received_title));
            builder.setMessage(R.string.curbside_checkout_message);
            builder.setPositiveButton(R.string.error_ok, null);
            builder.create().show();
        }
    }
}
