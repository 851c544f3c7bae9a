/*
 * Shows a small choice dialog whose layout depends on a type stored in its arguments, and reports
 * the tapped choice as a negative code through the result listener. Callers chain newInstance with
 * withShareChoices or withCreateChoices before showing it. Type 0 offers two options, reported as
 * -10 and -11, and type 1 offers three, reported as -12 to -14.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.os.Bundle;
import android.view.View;

import eltos.simpledialogfragment.CustomViewDialog;
import tobi.software.hausaufgaben.R;

public class TypeDialog extends CustomViewDialog<TypeDialog> {

    /**
     * Argument key that holds the type read by onCreateContentView.
     */
    private static final String EXTRA_TYPE = "myTypeDialog.extra_type";

    public static TypeDialog newInstance(){
        return new TypeDialog();
    }

    public TypeDialog withShareChoices(){
        // Type 0 selects the two-option category_dialog layout.
        getArguments().putInt(EXTRA_TYPE, 0);
        return this;
    }

    public TypeDialog withCreateChoices(){
        // Type 1 selects the three-option type_dialog layout.
        getArguments().putInt(EXTRA_TYPE, 1);
        return this;
    }

    // builds the dialog content for the stored type; each choice closes the dialog and reports its code
    @Override
    protected View onCreateContentView(Bundle savedInstanceState) {
        View v = null;
        // The default is 0, so a dialog that never had a type set shows the category choices.
        int type = getArguments().getInt(EXTRA_TYPE, 0);
        if (type == 0) {
            v = inflate(R.layout.category_dialog);
            v.findViewById(R.id.standard_radio).setOnClickListener(view -> {
                // The dialog is dismissed before the result is reported, so the listener runs
                // after the close has been requested.
                getDialog().dismiss();
                callResultListener(-10, null);
            });
            v.findViewById(R.id.examtype_radio).setOnClickListener(view -> {
                getDialog().dismiss();
                callResultListener(-11, null);
            });
        } else if (type == 1) {
            v = inflate(R.layout.type_dialog);
            v.findViewById(R.id.standard_type_radio).setOnClickListener(view -> {
                getDialog().dismiss();
                callResultListener(-12, null);
            });
            v.findViewById(R.id.homework_radio).setOnClickListener(view -> {
                getDialog().dismiss();
                callResultListener(-13, null);
            });
            v.findViewById(R.id.test_radio).setOnClickListener(view -> {
                getDialog().dismiss();
                callResultListener(-14, null);
            });
        }

        return v;
    }
}
