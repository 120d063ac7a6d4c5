/*
 * Shows the name of each branch of the session in a list; a tap selects that branch in the session
 * and closes the screen.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ca.caltedor.meescan.c84095008.R;

/**
 * Lists the library's branches; a tap selects one.
 */
public class BranchSelectActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_branch_select);

    final LibrarySession session = LibrarySession.getInstance();
    // Names are added in the order of session.branches, so a list position is also that branch's
    // index.
    ArrayList<String> names = new ArrayList<>();
    for (Branch branch : session.branches) {
      names.add(branch.getName());
    }

    ListView branchList = findViewById(R.id.branch_list);
    branchList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The branch is looked up by the same position and selected by its code.
        session.selectBranch(session.branches.get(position).code);
        finish();
      }
    });
  }
}
