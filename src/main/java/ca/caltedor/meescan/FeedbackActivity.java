/*
 * Feedback screen with comment and contact fields and a radio group built from the user_types
 * array. Send passes the fields and the chosen type to the session. On success the screen closes;
 * on failure it stays open with the text intact, behind an alert showing the session's message.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84095008.R;

/**
 * Sends comments to the library. The user type sent is the index of the checked radio button.
 */
public class FeedbackActivity extends AppCompatActivity {

  private EditText commentsEdit;
  private EditText contactEdit;
  private RadioGroup userTypeGroup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);

    commentsEdit = findViewById(R.id.comments);
    contactEdit = findViewById(R.id.contact);
    userTypeGroup = findViewById(R.id.user_type_group);

    // One radio button per user type; the id of each is its index plus one, and the first is checked.
    String[] userTypes = getResources().getStringArray(R.array.user_types);
    // Buttons follow the array order, so the button for userTypes[i] gets id i + 1.
    for (int i = 0; i < userTypes.length; i++) {
      RadioButton button = new RadioButton(this);
      button.setId(i + 1);
      button.setText(userTypes[i]);
      userTypeGroup.addView(button);
    }
    userTypeGroup.check(1);

    findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        send();
      }
    });
  }

  private void send() {
    // This turns the id back into an index: the second button, id 2, sends type 1. With nothing
    // checked the id is -1 and the type -2, which check(1) in onCreate rules out at start.
    int userType = userTypeGroup.getCheckedRadioButtonId() - 1;
    // Both text fields are passed as typed, without trimming.
    LibrarySession.getInstance().sendFeedback(
        commentsEdit.getText().toString(),
        contactEdit.getText().toString(),
        userType,
        new ActionCallback() {
          @Override
          public void onResult(boolean success, String message) {
            if (success) {
              finish();
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
              builder.setTitle(getString(R.string.error_title));
              builder.setMessage(message);
              builder.setPositiveButton(R.string.error_ok, null);
              builder.show();
            }
          }
        });
  }
}
