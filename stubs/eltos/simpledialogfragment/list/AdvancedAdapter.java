// Stand-in for eltos SimpleDialogFragments (list.AdvancedAdapter), written from the app's calls, not the library's code.
package eltos.simpledialogfragment.list;

import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Adapter over items with ids, for {@link CustomListDialog}. It keeps which items are checked
 * and which pass the filter; positions given to and returned by the dialog are positions in the
 * full data, while the list shows only the items that pass the filter.
 */
public abstract class AdvancedAdapter<T> extends BaseAdapter implements Filterable {

    private ArrayList<Pair<T, Long>> data = new ArrayList<>();
    /** positions in data of the shown items */
    private ArrayList<Integer> shown = new ArrayList<>();
    /** positions in data of the checked items */
    private final Set<Integer> checked = new HashSet<>();

    public void setDataAndIds(ArrayList<Pair<T, Long>> list) {
        data = list;
        shown = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            shown.add(i);
        }
        checked.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(shown.get(position)).first;
    }

    @Override
    public long getItemId(int position) {
        return data.get(shown.get(position)).second;
    }

    /**
     * Marks the row checked when it can show it. Subclasses pass their row through here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView instanceof Checkable) {
            ((Checkable) convertView).setChecked(checked.contains(shown.get(position)));
        }
        return convertView;
    }

    /**
     * The filter used by a filterable dialog; null means no filtering.
     */
    @Override
    public AdvancedFilter getFilter() {
        return null;
    }

    /** the position in the full data of the shown position */
    int getDataPosition(int shownPosition) {
        return shown.get(shownPosition);
    }

    int getDataCount() {
        return data.size();
    }

    long getDataId(int dataPosition) {
        return data.get(dataPosition).second;
    }

    void setDataChecked(int dataPosition, boolean isChecked) {
        if (isChecked) {
            checked.add(dataPosition);
        } else {
            checked.remove(dataPosition);
        }
        notifyDataSetChanged();
    }

    boolean isDataChecked(int dataPosition) {
        return checked.contains(dataPosition);
    }

    void clearChecked() {
        checked.clear();
        notifyDataSetChanged();
    }

    /**
     * Filters the items by {@link #matches(Object, CharSequence)}; an empty constraint shows all.
     */
    public abstract class AdvancedFilter extends Filter {

        private final boolean ignoreCase;
        private final boolean matchWordBeginning;
        private CharSequence constraint;

        /**
         * @param ignoreCase         whether upper and lower case count as the same
         * @param matchWordBeginning whether the constraint must begin a word, rather than occur anywhere
         */
        public AdvancedFilter(boolean ignoreCase, boolean matchWordBeginning) {
            this.ignoreCase = ignoreCase;
            this.matchWordBeginning = matchWordBeginning;
        }

        protected abstract boolean matches(T object, CharSequence constraint);

        /**
         * Whether the string matches the constraint being filtered by.
         */
        protected boolean matches(String string) {
            if (string == null) {
                return false;
            }
            String text = string;
            String part = constraint.toString();
            if (ignoreCase) {
                text = text.toLowerCase(Locale.getDefault());
                part = part.toLowerCase(Locale.getDefault());
            }
            if (!matchWordBeginning) {
                return text.contains(part);
            }
            return text.startsWith(part) || text.contains(" " + part);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            this.constraint = constraint == null ? "" : constraint;
            ArrayList<Integer> passing = new ArrayList<>();
            ArrayList<Pair<T, Long>> items = data;
            for (int i = 0; i < items.size(); i++) {
                if (this.constraint.length() == 0 || matches(items.get(i).first, this.constraint)) {
                    passing.add(i);
                }
            }
            FilterResults results = new FilterResults();
            results.values = passing;
            results.count = passing.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shown = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }
    }
}
