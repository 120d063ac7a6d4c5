/*
 * Sets the session's itemReturn flag from the tapped button, false for checkout and true for
 * return, then starts the main screen and closes.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84095008.R;

/**
 * Asks whether the patron is checking items out or returning them, then opens the main screen.
 */
public class OperationSelectActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_operation_select);

    findViewById(R.id.operation_checkout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startOperation(false);
      }
    });
    findViewById(R.id.operation_return).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startOperation(true);
      }
    });
  }

  private void startOperation(boolean itemReturn) {
    // The flag is set before MainActivity starts, so it is in place when that screen builds.
    LibrarySession.getInstance().itemReturn = itemReturn;
    startActivity(new Intent(this, MainActivity.class));
    // Finishing takes this screen off the back stack, so going back from the main screen skips it.
    finish();
  }
}
