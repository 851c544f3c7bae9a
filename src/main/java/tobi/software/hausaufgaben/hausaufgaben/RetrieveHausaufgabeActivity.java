/*
 * Lists deleted homework so it can be restored. A tap opens a SimpleDialog tagged
 * "retrieve_dialog" that carries the homework id in its extras. On the positive button onResult
 * restores the entry through DatabaseAccess, removes its row at the index the restore returns, and
 * rechecks the empty message.
 */
package tobi.software.hausaufgaben.hausaufgaben;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.customUiElements.ListDividerDecoration;
import tobi.software.hausaufgaben.database.DatabaseAccess;

public class RetrieveHausaufgabeActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {
    private HomeworkAdapter adapter;

    private void openRetrieveDialog(Homework aufgabe) {
        Bundle bundle = new Bundle();
        // The id travels in the dialog extras so onResult can act on the right homework without
        // keeping the tapped item here.
        bundle.putLong("hausaufgaben_id", aufgabe.getId());

        // The tag given to show is what onResult compares against.
        eltos.simpledialogfragment.SimpleDialog.build()
                .title(R.string.hausaufgaben_wiederherstellen)
                .msg("Die Hausaufgabe \u201e" + aufgabe.getTitle() + "\" aus dem Fach " + aufgabe.getSubject().getName() + " wiederherstellen?")
                .pos(R.string.wiederherstellen)
                .neut()
                .extra(bundle)
                .show(this, "retrieve_dialog");
    }

    private void setupRecycler() {
        RecyclerView recycler = findViewById(R.id.recycler_view);

        adapter = new HomeworkAdapter(DatabaseAccess.getDeletedHomeworks(),
                new RetrieveClickListener(), getResources());

        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.addItemDecoration(new ListDividerDecoration(recycler.getContext()));
        TextView emptyText = findViewById(R.id.empty_view);
        emptyText.setText(R.string.keine_geloeschten_hausaufgaben);
        // Visibility is set from the adapter's count before the adapter is attached.
        updateEmptyState();
        recycler.setAdapter(adapter);
    }

    private void updateEmptyState() {
        // show the empty message only when there is nothing to restore
        if (adapter.countHomework() != 0) {
            findViewById(R.id.empty_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
    }

    // dialog result; -1 is the positive button
    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras) {
        if (dialogTag.equals("retrieve_dialog")) {
            if (which == BUTTON_POSITIVE) {
                long aufgabe_id = extras.getLong("hausaufgaben_id");
                // The returned index goes straight to removeItem, so the adapter's rows must be in
                // the same order as the list this index refers to.
                int index = DatabaseAccess.restoreHomeworkById(aufgabe_id);
                adapter.removeItem(index);
                updateEmptyState();
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_main);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        // The toolbar must become the support action bar before getSupportActionBar() is used
        // below.
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupRecycler();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        // Short-circuits: super is consulted only when the home item was not handled.
        ret = ret || super.onOptionsItemSelected(item);
        return ret;
    }


    private class RetrieveClickListener implements HomeworkAdapter.OnHomeworkClickListener {
        @Override
        public void onHomeworkClick(Homework clickedItem) {
            openRetrieveDialog(clickedItem);
        }
    }
}
