/*
 * Lists deleted holidays and lets the user restore one. setupList builds a FerienAdapter over
 * DatabaseAccess.getDeletedHolidays, with a RestoreListener that opens a confirmation dialog when
 * a row is tapped. The holiday id travels in the dialog extras under "ferien_id", because onResult
 * receives only the tag, the button and those extras. On a positive answer, onResult restores the
 * holiday, tells the adapter which row went away and updates the empty-list text.
 */
package tobi.software.hausaufgaben.ferien;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.customUiElements.ListDividerDecoration;
import tobi.software.hausaufgaben.database.DatabaseAccess;

public class RetrieveFerienActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {

    private FerienAdapter adapter;

    /**
     * The message is a fixed German format string, with the holiday name filling %s.
     */
    private void showRestoreDialog(Ferien ferien) {
        Bundle extras = new Bundle();
        extras.putLong("ferien_id", ferien.getId());
        eltos.simpledialogfragment.SimpleDialog.build()
                .title(R.string.ferien_wiederherstellen)
                .msg(String.format(Locale.getDefault(), "Die Ferien „%s\" wiederherstellen?", ferien.getName()))
                .pos(R.string.wiederherstellen)
                .neut()
                .extra(extras)
                .show(this, "retrieve_dialog");
    }

    private void setupList() {
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        this.adapter = new FerienAdapter(DatabaseAccess.getDeletedHolidays(), new RestoreListener(), getResources());
        LinearLayoutManager layoutManager = new LinearLayoutManager(list.getContext());
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new ListDividerDecoration(list.getContext()));
        ((TextView) findViewById(R.id.empty_list)).setText(R.string.keine_geloeschten_ferien);
        // Can run before setAdapter because it asks this.adapter directly rather than the
        // RecyclerView.
        updateEmptyView();
        list.setAdapter(this.adapter);
    }


    private void updateEmptyView() {
        // Shows the "no deleted holidays" text only when the adapter has no entries, and hides it
        // as soon as one exists.
        if (this.adapter.getEntryCount() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
        }
    }

    public boolean onResult(String tag, int which, Bundle extras) {
        if (tag.equals("retrieve_dialog") && which == DialogInterface.BUTTON_POSITIVE) {
            // DatabaseAccess restores the holiday found by id and returns its row in the deleted
            // list, not through the adapter. That index must follow the adapter's row order.
            int pos = DatabaseAccess.restoreHolidayById(extras.getLong("ferien_id"));
            this.adapter.notifyEntryRemoved(pos);
            updateEmptyView();
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_ferien);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupList();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * An inner class, not a static one, so it can call showRestoreDialog on the enclosing
     * activity.
     */
    private class RestoreListener implements FerienAdapter.ItemClickListener {

        @Override
        public void onEntryClicked(Ferien ferien) {
            showRestoreDialog(ferien);
        }
    }
}
