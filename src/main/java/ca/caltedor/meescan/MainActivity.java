/*
 * Builds the session screen from the shared LibrarySession: a list of session.items, an item code
 * field with a check-out button, a finish button, and tabs that switch between the checkout panel
 * and the curbside container. While the screen is in front it is the session's listener, so
 * changes redraw the list, and it refreshes the session timestamp; onPause unregisters it.
 * Check-out and end-session results come back through callbacks that show toasts or alerts, and a
 * successful end shows a final dialog whose button closes the screen.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84095008.R;

/**
 * The session screen: a checkout tab with the items of the current session, and a curbside
 * pickup tab when the selected branch offers it.
 */
public class MainActivity extends AppCompatActivity {

  private Button curbsideTab;
  /**
   * Shown when the curbside tab opens; within this class only hideLoading hides it again.
   */
  private ProgressBar loadingProgress;
  private View checkoutPanel;
  private View curbsideContainer;
  private EditText itemCodeEdit;

  /**
   * Present only when the selected branch offers curbside pickup.
   */
  private CurbsidePickupFragment curbsideFragment = null;

  /**
   * Backed directly by session.items, so it shows that list as it stands and must be notified
   * after the list changes.
   */
  private ArrayAdapter<LibraryItem> itemAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    final LibrarySession session = LibrarySession.getInstance();

    Button checkoutTab = findViewById(R.id.tab_checkout);
    curbsideTab = findViewById(R.id.tab_curbside);
    loadingProgress = findViewById(R.id.loading);
    checkoutPanel = findViewById(R.id.checkout_panel);
    curbsideContainer = findViewById(R.id.curbside_container);
    itemCodeEdit = findViewById(R.id.item_code);
    ListView itemList = findViewById(R.id.item_list);

    checkoutTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectTab(0);
      }
    });
    curbsideTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectTab(1);
      }
    });

    // The curbside tab and its fragment exist only when the selected branch offers pickup.
    Branch branch = session.getSelectedBranch();
    if (branch != null && branch.curbsidePickup) {
      curbsideTab.setVisibility(View.VISIBLE);
      // After a configuration change the fragment manager can already hold the fragment; looking
      // it up first avoids adding a second one.
      curbsideFragment = (CurbsidePickupFragment) getFragmentManager().findFragmentById(R.id.curbside_container);
      if (curbsideFragment == null) {
        curbsideFragment = new CurbsidePickupFragment();
        getFragmentManager().beginTransaction().add(R.id.curbside_container, curbsideFragment).commit();
      }
    } else {
      curbsideTab.setVisibility(View.GONE);
    }

    // Each item shows its title, or its code when it has none.
    itemAdapter = new ArrayAdapter<LibraryItem>(this, android.R.layout.simple_list_item_1, session.items) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        LibraryItem item = getItem(position);
        view.setText(TextUtils.isEmpty(item.title) ? item.code : item.title);
        return view;
      }
    };
    itemList.setAdapter(itemAdapter);

    findViewById(R.id.check_out).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkOut();
      }
    });
    findViewById(R.id.finish_session).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishSession();
      }
    });

    // Starts on the checkout tab, which also stops any curbside polling.
    selectTab(0);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LibrarySession session = LibrarySession.getInstance();
    // Set in onResume and cleared in onPause, so the session only calls back into a visible
    // screen.
    session.sessionListener = new SessionListener() {
      @Override
      public void onSessionChanged() {
        itemAdapter.notifyDataSetChanged();
      }
    };
    // Redraws at once in case the items changed while another screen was in front.
    itemAdapter.notifyDataSetChanged();
    session.refreshSessionTimestamp(new ActionCallback() {
      @Override
      public void onResult(boolean success, String message) {
        // Nothing to do; a changed session reaches the list through the session listener.
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    LibrarySession.getInstance().sessionListener = null;
  }

  /**
   * Tab 0 is checkout, tab 1 curbside pickup.
   */
  public void selectTab(int tab) {
    // Switching to curbside shows the loading bar and asks the fragment to show loading too;
    // leaving it stops the fragment's polling. Any value other than 1 means checkout.
    if (tab == 1) {
      curbsideContainer.setVisibility(View.VISIBLE);
      checkoutPanel.setVisibility(View.GONE);
      loadingProgress.setVisibility(View.VISIBLE);
      if (curbsideFragment != null) {
        curbsideFragment.showLoading();
      }
    } else {
      checkoutPanel.setVisibility(View.VISIBLE);
      curbsideContainer.setVisibility(View.GONE);
      if (curbsideFragment != null) {
        curbsideFragment.stopPolling();
      }
    }
  }

  public void hideLoading() {
    loadingProgress.setVisibility(View.GONE);
  }

  private void checkOut() {
    // The trimmed code is handed to the session as it is, empty or not.
    String itemCode = itemCodeEdit.getText().toString().trim();
    LibrarySession.getInstance().checkOut(itemCode, new ActionCallback() {
      @Override
      public void onResult(boolean success, String message) {
        if (success) {
          // On success the message is an optional notification.
          if (message != null) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
          }
        } else {
          // The field is not cleared, so a failed code can be corrected and tried again.
          showError(message);
        }
      }
    });
  }

  private void finishSession() {
    LibrarySession.getInstance().endSession(null, new EndSessionCallback() {
      @Override
      public void onResult(boolean success, String emailForReceipt, String message) {
        if (!success) {
          // A failed end leaves the screen open.
          showError(message);
          return;
        }
        // Example: the message Thank you plus a receipt email gives Thank you, a blank line, then
        // the receipt line; with no message only the receipt line is shown.
        String text = message;
        if (emailForReceipt != null) {
          String receipt = getString(R.string.main_receipt_sent, emailForReceipt);
          text = TextUtils.isEmpty(text) ? receipt : text + "\n\n" + receipt;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(text);
        // Not cancelable, so the screen closes only through the button.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        builder.show();
      }
    });
  }

  private void showError(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.error_title));
    builder.setMessage(message);
    builder.setPositiveButton(R.string.error_ok, null);
    builder.show();
  }
}
