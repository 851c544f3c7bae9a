// Stand-in for eltos SimpleDialogFragments (color.SimpleColorDialog), written from the app's calls, not the library's code.
package eltos.simpledialogfragment.color;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import eltos.simpledialogfragment.list.AdvancedAdapter;
import eltos.simpledialogfragment.list.CustomListDialog;

/**
 * A choice of colours. The preset colour is checked, and added to the choice when it is not one
 * of the palette's. With allowCustom, a field takes any colour as "#RRGGBB". The positive
 * button returns the colour under {@link #COLOR}.
 */
public class SimpleColorDialog extends CustomListDialog<SimpleColorDialog> {

    /** int, the chosen colour */
    public static final String COLOR = "SimpleColorDialogcolor";

    private static final String PRESET = "SimpleColorDialog.preset";
    private static final String CUSTOM = "SimpleColorDialog.allowCustom";

    /** the Material Design main colours */
    private static final int[] PALETTE = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B};

    private ArrayList<Integer> colors;
    private EditText customText;

    public SimpleColorDialog() {
        choiceMode(SINGLE_CHOICE);
    }

    public static SimpleColorDialog build() {
        return new SimpleColorDialog();
    }

    public SimpleColorDialog colorPreset(int color) {
        getArguments().putInt(PRESET, color);
        return this;
    }

    public SimpleColorDialog allowCustom(boolean allow) {
        getArguments().putBoolean(CUSTOM, allow);
        return this;
    }

    @Override
    protected AdvancedAdapter onCreateAdapter() {
        colors = new ArrayList<>();
        for (int color : PALETTE) {
            colors.add(color);
        }
        if (getArguments().containsKey(PRESET)) {
            int preset = getArguments().getInt(PRESET);
            if (!colors.contains(preset)) {
                colors.add(preset);
            }
            choicePreset(Collections.singletonList(colors.indexOf(preset)));
        }
        ArrayList<Pair<Integer, Long>> data = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            data.add(new Pair<>(colors.get(i), (long) i));
        }
        ColorAdapter adapter = new ColorAdapter();
        adapter.setDataAndIds(data);
        return adapter;
    }

    @Override
    protected View onCreateContentView(Bundle savedInstanceState) {
        View list = super.onCreateContentView(savedInstanceState);
        if (!getArguments().getBoolean(CUSTOM)) {
            return list;
        }
        // With allowCustom, this stub adds a plain text field for a "#RRGGBB" value above the
        // list, unlike SimpleDialogFragments, which offers a custom entry that opens a separate
        // colour wheel dialog.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        customText = new EditText(getContext());
        customText.setSingleLine();
        customText.setHint("#RRGGBB");
        layout.addView(customText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private boolean hasCustomColor() {
        return customText != null && customText.getText().length() > 0;
    }

    private int parseCustomColor() {
        String text = customText.getText().toString().trim();
        return Color.parseColor(text.startsWith("#") ? text : "#" + text);
    }

    @Override
    protected boolean acceptsPositiveButtonPress() {
        if (hasCustomColor()) {
            try {
                parseCustomColor();
            } catch (IllegalArgumentException e) {
                customText.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    protected Bundle onResult(int which) {
        Bundle results = super.onResult(which);
        if (results == null) {
            return null;
        }
        ArrayList<Integer> positions = results.getIntegerArrayList(SELECTED_POSITIONS);
        if (hasCustomColor()) {
            results.putInt(COLOR, parseCustomColor());
        } else if (positions != null && positions.size() == 1) {
            results.putInt(COLOR, colors.get(positions.get(0)));
        }
        return results;
    }

    /**
     * Each colour is a single-choice text row showing its hex code beside a square swatch, unlike
     * SimpleDialogFragments, which draws the colours as round swatches in a grid.
     */
    private class ColorAdapter extends AdvancedAdapter<Integer> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }
            int color = getItem(position);
            TextView text = convertView.findViewById(android.R.id.text1);
            text.setText(String.format("#%06X", color & 0xFFFFFF));
            int size = (int) (32 * text.getResources().getDisplayMetrics().density);
            ColorDrawable swatch = new ColorDrawable(color);
            swatch.setBounds(0, 0, size, size);
            text.setCompoundDrawables(swatch, null, null, null);
            text.setCompoundDrawablePadding(size / 2);
            return super.getView(position, convertView, parent);
        }
    }
}
