// Stand-in for eltos SimpleDialogFragments (list.CustomListDialog), written from the app's calls, not the library's code.
package eltos.simpledialogfragment.list;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eltos.simpledialogfragment.CustomViewDialog;

/**
 * A dialog showing the items of the adapter from {@link #onCreateAdapter()} in a list. On the
 * positive button the results hold the checked positions under {@link #SELECTED_POSITIONS} and,
 * for the single choice modes, the id of the checked item under {@link #SELECTED_SINGLE_ID}.
 */
public abstract class CustomListDialog<This extends CustomListDialog<This>> extends CustomViewDialog<This> {

    /** items are only shown */
    public static final int NO_CHOICE = 0;
    /** one item can be checked */
    public static final int SINGLE_CHOICE = 1;
    /** any number of items can be checked */
    public static final int MULTI_CHOICE = 2;
    /** a tap on an item closes the dialog as with the positive button */
    public static final int SINGLE_CHOICE_DIRECT = 11;

    /** ArrayList&lt;Integer&gt; of the checked positions */
    public static final String SELECTED_POSITIONS = "CustomListDialogselectedPos";
    /** long, the id of the checked item */
    public static final String SELECTED_SINGLE_ID = "CustomListDialogselectedSingleId";

    private static final String CHOICE_MODE = "CustomListDialog.choiceMode";
    private static final String PRESET = "CustomListDialog.choicePreset";
    private static final String FILTERABLE = "CustomListDialog.filterable";
    private static final String EMPTY_TEXT = "CustomListDialog.emptyText";

    private AdvancedAdapter adapter;

    protected abstract AdvancedAdapter onCreateAdapter();

    /**
     * One of {@link #NO_CHOICE}, {@link #SINGLE_CHOICE}, {@link #MULTI_CHOICE} and
     * {@link #SINGLE_CHOICE_DIRECT}; the last one removes the default OK button.
     */
    @SuppressWarnings("unchecked")
    public This choiceMode(int mode) {
        getArguments().putInt(CHOICE_MODE, mode);
        if (mode == SINGLE_CHOICE_DIRECT && !hasPositiveButtonSet()) {
            pos(null);
        }
        return (This) this;
    }

    /**
     * Positions of the items checked when the dialog opens.
     */
    @SuppressWarnings("unchecked")
    public This choicePreset(List<Integer> positions) {
        getArguments().putIntegerArrayList(PRESET, new ArrayList<>(positions));
        return (This) this;
    }

    /**
     * Whether a text field above the list filters it through the adapter's filter.
     */
    @SuppressWarnings("unchecked")
    public This filterable(boolean filterable) {
        getArguments().putBoolean(FILTERABLE, filterable);
        return (This) this;
    }

    /**
     * The text shown when the list is empty.
     */
    @SuppressWarnings("unchecked")
    public This emptyText(int textResId) {
        getArguments().putInt(EMPTY_TEXT, textResId);
        return (This) this;
    }

    protected int getChoiceMode() {
        return getArguments().getInt(CHOICE_MODE, NO_CHOICE);
    }

    @Override
    protected View onCreateContentView(Bundle savedInstanceState) {
        Context context = getContext();
        adapter = onCreateAdapter();
        ArrayList<Integer> preset = getArguments().getIntegerArrayList(PRESET);
        if (preset != null) {
            for (int position : preset) {
                adapter.setDataChecked(position, true);
            }
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        if (getArguments().getBoolean(FILTERABLE) && adapter.getFilter() != null) {
            EditText filterText = new EditText(context);
            filterText.setSingleLine();
            filterText.setHint(android.R.string.search_go);
            filterText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    adapter.getFilter().filter(s);
                }
            });
            layout.addView(filterText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(adapter.getDataPosition(position)));
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (getArguments().containsKey(EMPTY_TEXT)) {
            TextView empty = new TextView(context);
            empty.setText(getArguments().getInt(EMPTY_TEXT));
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            empty.setPadding(padding, padding, padding, padding);
            layout.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setEmptyView(empty);
        }
        return layout;
    }

    private void onItemClick(int dataPosition) {
        switch (getChoiceMode()) {
            case SINGLE_CHOICE:
                adapter.clearChecked();
                adapter.setDataChecked(dataPosition, true);
                break;
            case MULTI_CHOICE:
                adapter.setDataChecked(dataPosition, !adapter.isDataChecked(dataPosition));
                break;
            case SINGLE_CHOICE_DIRECT:
                adapter.clearChecked();
                adapter.setDataChecked(dataPosition, true);
                pressButton(DialogInterface.BUTTON_POSITIVE);
                break;
        }
    }

    @Override
    protected Bundle onResult(int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || getChoiceMode() == NO_CHOICE) {
            return null;
        }
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < adapter.getDataCount(); i++) {
            if (adapter.isDataChecked(i)) {
                positions.add(i);
            }
        }
        Bundle results = new Bundle();
        results.putIntegerArrayList(SELECTED_POSITIONS, positions);
        if (getChoiceMode() != MULTI_CHOICE && positions.size() == 1) {
            results.putLong(SELECTED_SINGLE_ID, adapter.getDataId(positions.get(0)));
        }
        return results;
    }
}
