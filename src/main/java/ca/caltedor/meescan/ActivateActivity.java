/*
 * Screen that takes a library code, stores it in the shared session and closes.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84095008.R;

/**
 * Asks for the library code. OpeningActivity loads the library profile when it is shown again.
 */
public class ActivateActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activate);

    final EditText libraryCodeEdit = findViewById(R.id.library_code);
    findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The code is trimmed of surrounding spaces and stored without any check, so an empty
        // field stores an empty code.
        LibrarySession.getInstance().setLibraryCode(libraryCodeEdit.getText().toString().trim());
        // Closing right after storing leaves the screen underneath to act on the new code.
        finish();
      }
    });
  }
}
