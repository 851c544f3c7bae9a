/*
 * Lists deleted tests so they can be restored. Tapping a row opens a confirmation dialog that
 * carries the test's id in its extras. On the positive button onResult restores the test through
 * DatabaseAccess, removes its row at the returned position and refreshes the empty-state text.
 */
package tobi.software.hausaufgaben.arbeiten;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import eltos.simpledialogfragment.SimpleDialog;
import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.customUiElements.ListDividerDecoration;
import tobi.software.hausaufgaben.database.DatabaseAccess;

public class RetrieveArbeitenActivity extends BaseActivity implements SimpleDialog.OnDialogResultListener {
	private AssignmentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_arbeiten);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// setSupportActionBar just ran, so the action bar is present for the up arrow.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupRecyclerView();
	}

	private void showRetrieveDialog(Arbeit arbeit) {
		Bundle extras = new Bundle();
		// The id travels in the dialog extras and is read back in onResult() under the same key.
		extras.putLong("hausaufgaben_id", arbeit.getId());
		// The format fills in the test title and subject name, so the test needs a subject. The
		// "retrieve_dialog" tag routes the answer to onResult.
		SimpleDialog.build().title(R.string.arbeit_wiederherstellen).msg(String.format(Locale.getDefault(), getString(R.string.arbeit_wiederherstellen_frage), arbeit.getTitle(), arbeit.getSubject().getName())).pos(R.string.wiederherstellen).neut().extra(extras).show(this, "retrieve_dialog");
	}

	private void setupRecyclerView() {
		RecyclerView rv = (RecyclerView) findViewById(R.id.recycler);
		// The rows are the deleted tests; RestoreClickListener turns a tap into the restore
		// dialog.
		adapter = new AssignmentAdapter(DatabaseAccess.getDeletedTests(), new RestoreClickListener(), getResources());
		LinearLayoutManager llm = new LinearLayoutManager(rv.getContext());

		rv.setLayoutManager(llm);
		rv.addItemDecoration(new ListDividerDecoration(rv.getContext()));

		((TextView) findViewById(R.id.no_entries_view)).setText(R.string.keine_geloeschten_arbeiten);
		// The adapter already exists at this point, so the empty text reflects the initial count
		// before the adapter is attached.
		updateEmptyView();

		rv.setAdapter(adapter);
	}

	private void updateEmptyView() {
		if (adapter.getAssignmentCount() == 0)
			findViewById(R.id.no_entries_view).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.no_entries_view).setVisibility(View.GONE);
	}

	@Override
	public boolean onResult(String tag, int which, Bundle extras) {
		if (tag.equals("retrieve_dialog")) {
			if (which == BUTTON_POSITIVE) {
				// restoreTestById returns the restored test's position in the deleted list, whose
				// row the adapter removes. The empty view is refreshed after the removal.
				int position = DatabaseAccess.restoreTestById(extras.getLong("hausaufgaben_id"));
				adapter.removeItem(position);
				updateEmptyView();
			}
			return false;
		}
		// Results with any other tag are ignored.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// The up arrow just closes this screen and returns to the caller.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class RestoreClickListener implements AssignmentAdapter.AssignmentClickListener {
		@Override
		public void onAssignmentClick(Arbeit arbeit) {
			showRetrieveDialog(arbeit);
		}
	}

}
