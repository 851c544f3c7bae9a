// Stand-in for eltos SimpleDialogFragments (list.SimpleListDialog), written from the app's calls, not the library's code.
package eltos.simpledialogfragment.list;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list dialog of text labels; an item's id is its position.
 */
public class SimpleListDialog extends CustomListDialog<SimpleListDialog> {

    private static final String ITEMS = "SimpleListDialog.items";

    public static SimpleListDialog build() {
        return new SimpleListDialog();
    }

    /**
     * The labels of the list, from a string array resource.
     */
    public SimpleListDialog items(Context context, int labelsArrayResId) {
        getArguments().putStringArrayList(ITEMS,
                new ArrayList<>(Arrays.asList(context.getResources().getStringArray(labelsArrayResId))));
        return this;
    }

    @Override
    protected AdvancedAdapter onCreateAdapter() {
        ArrayList<String> labels = getArguments().getStringArrayList(ITEMS);
        ArrayList<Pair<String, Long>> data = new ArrayList<>();
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                data.add(new Pair<>(labels.get(i), (long) i));
            }
        }
        LabelAdapter adapter = new LabelAdapter();
        adapter.setDataAndIds(data);
        return adapter;
    }

    private class LabelAdapter extends AdvancedAdapter<String> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                int layout;
                switch (getChoiceMode()) {
                    case MULTI_CHOICE:
                        layout = android.R.layout.simple_list_item_multiple_choice;
                        break;
                    case SINGLE_CHOICE:
                        layout = android.R.layout.simple_list_item_single_choice;
                        break;
                    default:
                        layout = android.R.layout.simple_list_item_1;
                }
                convertView = inflate(layout, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));
            return super.getView(position, convertView, parent);
        }
    }
}
