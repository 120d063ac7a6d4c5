/*
 * Lists the stored logins, newest first, and returns the user's choice as a long extra under
 * EXTRA_RESULT with RESULT_OK.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ca.caltedor.meescan.c84095008.R;

/**
 * Lists earlier logins. The result is the tapped position, -1 for a new login or -2 to log out;
 * OpeningActivity.onActivityResult acts on it.
 */
public class LoginHistoryActivity extends AppCompatActivity {

  /**
   * The value is a long, so it must be read with getLongExtra; an int read would not find it.
   */
  static final String EXTRA_RESULT = "ca.caltedor.meescan.login_history_result";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_history);

    // Each entry shows the name, else the display code, else the patron code.
    ArrayList<String> labels = new ArrayList<>();
    // A list position matches the index in getEntries, as long as the stored list is unchanged
    // when the result is used.
    for (LoginHistoryEntry entry : LoginHistoryStore.getInstance().getEntries()) {
      if (!TextUtils.isEmpty(entry.name)) {
        labels.add(entry.name);
      } else if (!TextUtils.isEmpty(entry.displayCode)) {
        labels.add(entry.displayCode);
      } else {
        // patronCode comes last; getEntries reads it with optString, so it is at worst an empty
        // string.
        labels.add(entry.patronCode);
      }
    }

    ListView historyList = findViewById(R.id.history_list);
    historyList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions start at 0 and widen to long, so they never collide with -1 or -2.
        finishWithResult(position);
      }
    });

    findViewById(R.id.log_out_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWithResult(-2L);
      }
    });
    findViewById(R.id.new_login_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWithResult(-1L);
      }
    });
  }

  private void finishWithResult(long result) {
    Intent data = new Intent();
    data.putExtra(EXTRA_RESULT, result);
    setResult(RESULT_OK, data);
    // Leaving with back instead gives RESULT_CANCELED and no data.
    finish();
  }
}
