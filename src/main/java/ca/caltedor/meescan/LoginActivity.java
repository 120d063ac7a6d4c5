/*
 * Sign-in screen whose setup follows the session's library settings: the keyboard types for code
 * and PIN, and whether the PIN field shows. Signing in stores the code and PIN in the session and
 * loads the patron's information. Success closes the screen; failure keeps it open behind an
 * alert.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84095008.R;

/**
 * Lets the patron sign in with their patron code and, when the library asks for one, a PIN.
 */
public class LoginActivity extends AppCompatActivity {

  private EditText patronCodeEdit;
  private EditText pinEdit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    LibrarySession session = LibrarySession.getInstance();

    patronCodeEdit = findViewById(R.id.patron_code);
    pinEdit = findViewById(R.id.pin);

    // The library profile says whether codes and PINs may contain letters.
    patronCodeEdit.setInputType(session.patronCodeAcceptsAlpha
        ? InputType.TYPE_CLASS_TEXT
        : InputType.TYPE_CLASS_NUMBER);
    // The PIN is masked in both cases; only the keyboard changes.
    pinEdit.setInputType(session.pinAcceptsAlpha
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pinEdit.setVisibility(session.isPinRequired() ? View.VISIBLE : View.GONE);

    findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signIn();
      }
    });
  }

  private void signIn() {
    LibrarySession session = LibrarySession.getInstance();
    // The code is trimmed but the PIN is not, so spaces in a PIN are kept.
    session.setPatronCode(patronCodeEdit.getText().toString().trim());
    // When no PIN is required, null is stored even if the hidden field holds text.
    session.setPatronPin(session.isPinRequired() ? pinEdit.getText().toString() : null);
    // The amount owing is not used on this screen.
    session.loadPatronInfo(new PatronCallback() {
      @Override
      public void onResult(boolean success, String message, double amountOwing) {
        if (success) {
          finish();
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
          builder.setTitle(getString(R.string.error_title));
          // A null message falls back to the network error string.
          builder.setMessage(message != null ? message : getString(R.string.error_network));
          builder.setPositiveButton(R.string.error_ok, null);
          builder.show();
        }
      }
    });
  }
}
