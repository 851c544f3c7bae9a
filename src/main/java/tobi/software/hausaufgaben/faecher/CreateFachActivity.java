/*
 * Screen for creating a new subject or editing a stored one, chosen by the "edit" intent extra.
 * onCreate wires up the form and, in edit mode, fills it from DatabaseAccess. The text watchers,
 * the colour picker and the row list set hasChanges, which handleExit checks to decide between
 * finishing at once and asking whether to save or discard. The inner FieldAdapter keeps a list of
 * text rows followed by an "add" placeholder row, and its view holders report deletions and
 * additions back through FieldListener. saveFach checks the name, then passes the name, teacher,
 * row texts, deleted row ids, colour and two weights to DatabaseAccess.
 */
package tobi.software.hausaufgaben.faecher;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import eltos.simpledialogfragment.color.SimpleColorDialog;

import java.util.ArrayList;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.BaseActivity;
import tobi.software.hausaufgaben.database.DatabaseAccess;

public class CreateFachActivity extends BaseActivity implements eltos.simpledialogfragment.SimpleDialog.OnDialogResultListener {
    private EditText nameEdit;
    private EditText firstValueEdit;
    private EditText secondValueEdit;
    private EditText teacherEdit;
    private View colorPreview;
    /**
     * Colour as a packed ARGB int. It starts as Color.BLACK through resetForm, or as the stored
     * colour in edit mode.
     */
    private int color;
    private boolean editMode;
    /**
     * Dirty flag read by handleExit. It is set by every edit and cleared only once the initial
     * values have been loaded.
     */
    private boolean hasChanges;

    private FieldAdapter fieldAdapter;
    /**
     * FieldEntry ids of every row removed through onFieldDeleted, in click order. saveFach sends
     * them only in edit mode.
     */
    private ArrayList<Integer> deletedFieldIds = new ArrayList<>();
    /**
     * Meaningful only when editMode is true. It holds the "id" extra, which defaults to 0.
     */
    private long fachId;

    /**
     * Parses the two weight fields into {first, second}. Any field that Integer.valueOf rejects
     * (empty, non-numeric or out of int range) falls back to 1, so "3" and "" give {3, 1}.
     */
    private int[] getGradeWeights() {
        String first = firstValueEdit.getText().toString();
        String second = secondValueEdit.getText().toString();

        int val1 = 1;
        try {
            val1 = Integer.valueOf(first);
        } catch (Exception ignored){}

        int val2 = 1;
        try {
            val2 = Integer.valueOf(second);
        } catch (Exception ignored){}

        return new int[]{val1,val2};
    }


    @Override
    public boolean onResult(String dialogTag, int which, Bundle extras) {
        // Receives the results of both dialogs, told apart by the tag they were shown with. A
        // colour result counts only for the positive button.
        if (dialogTag.equals("color_dialog") && which == DialogInterface.BUTTON_POSITIVE) {
            setColor(extras.getInt(SimpleColorDialog.COLOR));
        } else if (dialogTag.equals("discard_dialog"))
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Saving can still fail on an empty name. In that case the snackbar is shown and
                // the activity stays open.
                saveFach();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                this.finish();
            }
        // A neutral or any other button on the discard dialog does nothing, so the user stays on
        // the form.
        return false;
    }

    /**
     * Marks the form as changed, so callers that set an initial colour must clear hasChanges
     * afterwards.
     */
    void setColor(int newColor) {
        hasChanges = true;
        this.color = newColor;
        colorPreview.setBackgroundColor(color);
    }

    /**
     * Starts a blank form: black colour and a new row list with one empty row plus the add row.
     * hasChanges is cleared last because setColor has just set it.
     */
    void resetForm() {
        setColor(Color.BLACK);
        setupFieldList();

        hasChanges = false;
    }

    /**
     * Replaces the adapter with a new one, which drops all rows. loadTexts must therefore be
     * called after this, never before.
     */
    void setupFieldList() {
        fieldAdapter = new FieldAdapter();
        RecyclerView rv = (RecyclerView) findViewById(R.id.create_fach_field_list);
        // Nested scrolling is turned off, presumably so the list scrolls together with the
        // surrounding form rather than on its own.
        rv.setNestedScrollingEnabled(false);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(fieldAdapter);
    }

    /**
     * Shared by the back key and the toolbar up arrow. With unsaved changes it shows the
     * save/discard dialog, whose answer arrives in onResult under the "discard_dialog" tag.
     */
    void handleExit() {
        if (!hasChanges) {
            finish();
            return;
        }
        eltos.simpledialogfragment.SimpleDialog.build().title(getString(R.string.aenderungen_verwerfen))
                .msg(R.string.fach_speichern_oder_verwerfen)
                .pos(getString(R.string.speichern))
                .neg(getString(R.string.verwerfen))
                .neut().show(this, "discard_dialog");
    }

    /**
     * The name is the only required field. The teacher and weight fields may be empty, and the
     * weights then become 1 through getGradeWeights.
     */
    void saveFach() {
        boolean allOK = true;

        if (nameEdit.getText().toString() == null || nameEdit.getText().toString().length() == 0) {
            allOK = false;
            Snackbar.make(findViewById(R.id.coordinator_create_fach), R.string.musst_namen_eingeben, Snackbar.LENGTH_SHORT).show();
        }

        if (allOK) {
            if (editMode) {
                // Unboxes the ArrayList into the int[] that updateSubject takes.
                int[] deletedFields = new int[deletedFieldIds.size()];
                for (int i = 0; i < deletedFieldIds.size(); i++) {
                    deletedFields[i] = deletedFieldIds.get(i);
                }
                DatabaseAccess.updateSubject(fachId, nameEdit.getText().toString(), teacherEdit.getText().toString(), fieldAdapter.getTexts(), deletedFields, color, getGradeWeights());
                setResult(RESULT_OK);
                finish();
            } else {
                // A new subject gets its id from addSubject, and that id is returned to the caller
                // as "fach_callback_id". Edit mode returns RESULT_OK without extras.
                long fachID = DatabaseAccess.addSubject(nameEdit.getText().toString(), teacherEdit.getText().toString(), fieldAdapter.getTexts(), color, getGradeWeights());
                setResult(RESULT_OK, new Intent().putExtra("fach_callback_id", fachID));
                finish();
            }
        }
    }

    /**
     * Preselects the current colour and allows custom values. The choice comes back through
     * onResult with the "color_dialog" tag.
     */
    void showColorPicker() {
        ((eltos.simpledialogfragment.color.SimpleColorDialog) eltos.simpledialogfragment.color.SimpleColorDialog.build().title(R.string.waehle_farbe))
                .colorPreset(color).allowCustom(true).show(this, "color_dialog");
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order in onCreate matters: the views are looked up, then the watchers are attached,
        // then the subject is loaded. Loading therefore fires the watchers, which is why
        // hasChanges is reset afterwards.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_fach);
        Toolbar toolbar = (Toolbar) findViewById(R.id.create_fach_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        nameEdit = (EditText) findViewById(R.id.create_fach_name);
        firstValueEdit = (EditText) findViewById(R.id.create_fach_first_value);
        secondValueEdit = (EditText) findViewById(R.id.create_fach_second_value);
        teacherEdit = (EditText) findViewById(R.id.create_fach_description);
        colorPreview = findViewById(R.id.create_fach_color_preview);
        findViewById(R.id.create_fach_color_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        // Each of the four text fields gets the same watcher, which only marks the form as dirty.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            @Override
            public void afterTextChanged(Editable s){
                hasChanges = true;
            }
        });
        firstValueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            @Override
            public void afterTextChanged(Editable s){
                hasChanges = true;
            }
        });
        secondValueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            @Override
            public void afterTextChanged(Editable s){
                hasChanges = true;
            }
        });
        teacherEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            @Override
            public void afterTextChanged(Editable s){
                hasChanges = true;
            }
        });

        editMode = this.getIntent().getBooleanExtra("edit", false);
        if (editMode) {
            getSupportActionBar().setTitle(R.string.title_activity_create_fach_edit);
            // If the "id" extra is missing, the id falls back to 0. If getSubject returns null,
            // the screen falls back to a blank form but editMode stays true.
            fachId = this.getIntent().getLongExtra("id", 0);
            Fach fach = DatabaseAccess.getSubject(fachId);
            if (fach != null) {
                setColor(fach.getColor());
                nameEdit.setText(fach.getName());
                teacherEdit.setText(fach.getTeacher());
                // Assumes the stored grade weights have at least two entries.
                firstValueEdit.setText(String.valueOf(fach.getGradeWeights()[0]));
                secondValueEdit.setText(String.valueOf(fach.getGradeWeights()[1]));
                // The adapter must exist before loadTexts. Loading replaces the default rows with
                // one filled row per stored room, plus the add row.
                setupFieldList();
                fieldAdapter.loadTexts(fach.getRooms());
                // Clears the flag that setColor and the setText calls above have just set.
                hasChanges = false;
            } else
                resetForm();
        } else
            resetForm();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_fach, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;
        switch (item.getItemId()) {
            case R.id.create_fach_done_item:
                saveFach();
                break;
            // The up arrow goes through the same exit check as the back key, instead of finishing
            // directly.
            case android.R.id.home:
                handleExit();
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }


    /**
     * Callbacks from row view holders to the adapter, identified by the stable FieldEntry id
     * rather than the list position.
     */
    interface FieldListener {
        void onFieldDeleted(int id);

        void onFieldAdded(int id);
    }

    /**
     * One row of the list. filled=false marks the trailing add placeholder, which shows only an
     * add icon. The text stays null until the user types or loadTexts supplies it.
     */
    class FieldEntry {
        private int id;
        private String text;
        private boolean filled = false;

        FieldEntry(int pID, boolean pFilled) {
            id = pID;
            filled = pFilled;
        }

        FieldEntry(int pID, String pText, boolean pFilled) {
            id = pID;
            text = pText;
            filled = pFilled;
        }

        int getId() {
            return id;
        }

        void setText(String newText) {
            text = newText;
        }

        void setFilled(boolean pFilled) {
            filled = pFilled;
        }

        boolean isFilled() {
            return filled;
        }

        String getText() {
            return text;
        }
    }

    /**
     * Row ids come from nextId, which only increases, so an id stays valid after earlier rows are
     * removed. Positions shift, so the callbacks look entries up by id.
     */
    private class FieldAdapter extends RecyclerView.Adapter<FieldAdapter.FieldViewHolder>
            implements FieldListener {

        int nextId = 0;
        ArrayList<FieldEntry> entries = new ArrayList<>();

        /**
         * A fresh adapter holds a filled empty row with id 0 and a placeholder with id 1.
         */
        public FieldAdapter() {
            entries.add(new FieldEntry(nextId, true));
            nextId++;
            addEmptyField();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fach_edit_textfield, parent, false);
            return new FieldViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FieldViewHolder holder, int position) {
            holder.bind(entries.get(position), this);
        }

        public void addEmptyField() {
            entries.add(new FieldEntry(nextId, false));
            nextId++;
            notifyItemInserted(entries.size() - 1);
        }

        /**
         * Collects the texts of filled, non-empty rows in display order. If none remain, it
         * returns a single empty string instead of an empty array.
         */
        public String[] getTexts() {
            ArrayList<String> toReturn = new ArrayList<>();

            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).isFilled() && entries.get(i).getText() != null && !entries.get(i).getText().equals("")) {
                    toReturn.add(entries.get(i).getText());
                }
            }

            if (toReturn.isEmpty())
                return new String[]{""};
            else
                return toReturn.toArray(new String[toReturn.size()]);
        }

        /**
         * Resets the ids so that stored text i gets id i. Stored {"A","B"} becomes ids 0 and 1,
         * plus a placeholder with id 2.
         */
        public void loadTexts(String[] texts) {
            entries.clear();
            nextId = 0;
            for (int i = 0; i < texts.length; i++) {
                entries.add(new FieldEntry(nextId, texts[i], true));
                nextId++;
            }

            notifyDataSetChanged();
            addEmptyField();
        }

        @Override
        public void onFieldDeleted(int id) {
            // Searches by id because the row's position may have changed since its click listener
            // was created. The id is recorded even if no entry matches.
            hasChanges = true;
            deletedFieldIds.add(id);
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getId() == id) {
                    entries.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }

        @Override
        public void onFieldAdded(int id) {
            Log.i("Create", "Feld erneuert " + id);
            // The placeholder has already been marked as filled by its click handler. Rebinding it
            // switches it to a text row, and a new placeholder is appended below it.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getId() == id) {
                    notifyItemChanged(i);
                    break;
                }
            }
            addEmptyField();
        }

        /**
         * The holder is reused across positions. It acts as the TextWatcher of its own EditText
         * and writes into whichever entry it is currently bound to.
         */
        class FieldViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
            EditText textInput;
            ImageView icon;
            TextInputLayout inputLayout;
            private FieldEntry entry;

            public FieldViewHolder(View itemView) {
                super(itemView);
                textInput = (EditText) itemView.findViewById(R.id.field_item_text);
                inputLayout = (TextInputLayout) itemView.findViewById(R.id.field_item_text_layout);
                icon = (ImageView) itemView.findViewById(R.id.field_item_icon);
            }

            void bind(final FieldEntry fieldEntry, final FieldListener listener) {
                // Clearing entry first keeps the setText below, which can fire the watcher still
                // attached from an earlier binding, from writing into the old entry.
                entry = null;
                if (fieldEntry.isFilled()) {

                    textInput.setVisibility(View.VISIBLE);
                    inputLayout.setVisibility(View.VISIBLE);

                    Drawable deleteIcon;
                    // mutate() keeps the tint from affecting other users of the same drawable
                    // resource.
                    deleteIcon = icon.getResources().getDrawable(R.drawable.ic_delete_black_24dp).mutate();

                    deleteIcon = DrawableCompat.wrap(deleteIcon);
                    DrawableCompat.setTint(deleteIcon, icon.getResources().getColor(R.color.field_delete_tint));
                    icon.setImageDrawable(deleteIcon);

                    if (fieldEntry.getText() == null)
                        textInput.setText("");
                    else
                        textInput.setText(fieldEntry.getText());

                    entry = fieldEntry;

                    // Removing the watcher before adding it again prevents a duplicate
                    // registration when the same holder is bound repeatedly.
                    textInput.removeTextChangedListener(this);
                    textInput.addTextChangedListener(this);

                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onFieldDeleted(fieldEntry.getId());
                        }
                    });
                } else {
                    // Placeholder row: only the add button is shown
                    textInput.setVisibility(View.INVISIBLE);
                    // INVISIBLE rather than GONE keeps the placeholder row the same height as a
                    // text row.
                    inputLayout.setVisibility(View.INVISIBLE);

                    Drawable addIcon;
                    addIcon = icon.getResources().getDrawable(R.drawable.ic_add_circle_black_24dp).mutate();

                    addIcon = DrawableCompat.wrap(addIcon);
                    DrawableCompat.setTint(addIcon, icon.getResources().getColor(R.color.field_add_tint));
                    icon.setImageDrawable(addIcon);

                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is changed here, before the adapter rebinds the row, so
                            // that bind takes the filled branch.
                            fieldEntry.setFilled(true);
                            listener.onFieldAdded(fieldEntry.getId());
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null entry means a placeholder is bound. The text is then discarded, but the
                // form is still marked as dirty.
                if (entry != null)
                    entry.setText(s.toString());

                hasChanges = true;
            }
        }
    }

}
