// Stand-in for eltos SimpleDialogFragments (SimpleDialog), written from the app's calls, not the library's code.
package eltos.simpledialogfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * A message dialog built with a chain of setters. Every setter writes into getArguments(), so a
 * recreated dialog looks the same. A dialog shown with a tag reports its buttons to
 * {@link OnDialogResultListener#onResult}: first the fragment it was shown on, then the activity.
 */
public class SimpleDialog<This extends SimpleDialog<This>> extends DialogFragment {

    public interface OnDialogResultListener {
        int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
        int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
        int BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

        /**
         * @return true if the result was handled and need not be passed on
         */
        boolean onResult(String dialogTag, int which, Bundle extras);
    }

    private static final String TITLE = "SimpleDialog.title";
    private static final String MESSAGE = "SimpleDialog.message";
    private static final String POSITIVE = "SimpleDialog.positiveButtonText";
    private static final String NEGATIVE = "SimpleDialog.negativeButtonText";
    private static final String NEUTRAL = "SimpleDialog.neutralButtonText";
    private static final String EXTRA = "SimpleDialog.bundle";

    public SimpleDialog() {
        setArguments(new Bundle());
    }

    public static SimpleDialog build() {
        return new SimpleDialog();
    }

    @SuppressWarnings("unchecked")
    private This setText(String key, String text) {
        getArguments().putString(key, text);
        return (This) this;
    }

    @SuppressWarnings("unchecked")
    private This setText(String key, int textResId) {
        getArguments().putInt(key, textResId);
        return (This) this;
    }

    /**
     * The text stored under key, a string or a string resource id; null if none is stored.
     */
    private CharSequence getText(String key) {
        Object text = getArguments().get(key);
        if (text instanceof Integer) {
            return getString((Integer) text);
        }
        return (String) text;
    }

    public This title(String title) {
        return setText(TITLE, title);
    }

    public This title(int titleResId) {
        return setText(TITLE, titleResId);
    }

    public This msg(String message) {
        return setText(MESSAGE, message);
    }

    public This msg(int messageResId) {
        return setText(MESSAGE, messageResId);
    }

    /**
     * Without a call to pos, the dialog shows an OK button; pos(null) shows none.
     */
    public This pos(String text) {
        return setText(POSITIVE, text);
    }

    public This pos(int textResId) {
        return setText(POSITIVE, textResId);
    }

    /**
     * Whether pos was called, either with a text or with null.
     */
    protected boolean hasPositiveButtonSet() {
        return getArguments().containsKey(POSITIVE);
    }

    public This neg(String text) {
        return setText(NEGATIVE, text);
    }

    public This neg(int textResId) {
        return setText(NEGATIVE, textResId);
    }

    public This neut(int textResId) {
        return setText(NEUTRAL, textResId);
    }

    /**
     * A neutral cancel button.
     */
    public This neut() {
        return neut(android.R.string.cancel);
    }

    /**
     * The bundle is merged into the extras of every result.
     */
    @SuppressWarnings("unchecked")
    public This extra(Bundle extras) {
        getArguments().putBundle(EXTRA, extras);
        return (This) this;
    }

    /**
     * Results go to the activity.
     */
    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Results go to the fragment first, then to its activity.
     */
    public void show(Fragment fragment, String tag) {
        setTargetFragment(fragment, 0);
        show(fragment.getFragmentManager(), tag);
    }

    /**
     * Without a tag no result is reported.
     */
    public void show(FragmentActivity activity) {
        show(activity, null);
    }

    public void show(Fragment fragment) {
        show(fragment, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getText(TITLE));
        builder.setMessage(getText(MESSAGE));
        builder.setPositiveButton(hasPositiveButtonSet() ? getText(POSITIVE) : getString(android.R.string.ok), null);
        builder.setNegativeButton(getText(NEGATIVE), null);
        builder.setNeutralButton(getText(NEUTRAL), null);
        onPrepareBuilder(builder, savedInstanceState);
        return builder.create();
    }

    /**
     * Lets subclasses add to the dialog before it is created.
     */
    void onPrepareBuilder(AlertDialog.Builder builder, Bundle savedInstanceState) {
    }

    /**
     * The buttons are wired here, once the dialog is shown, so that a refused positive press
     * leaves the dialog open.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            dialog.getButton(which).setOnClickListener(v -> pressButton(which));
        }
    }

    /**
     * Reports the button and closes the dialog; the positive button only if the content accepts it.
     */
    protected void pressButton(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && !acceptsPositiveButtonPress()) {
            return;
        }
        callResultListener(which, null);
        dismiss();
    }

    /**
     * Whether the positive button may close the dialog.
     */
    protected boolean acceptsPositiveButtonPress() {
        return true;
    }

    /**
     * Reports a result with the extra bundle merged in: to the fragment the dialog was shown on,
     * then, unless that one handled it, to the activity. Does nothing without a tag.
     *
     * @return true if a listener handled the result
     */
    protected boolean callResultListener(int which, Bundle extras) {
        String tag = getTag();
        if (tag == null) {
            return false;
        }
        Bundle results = new Bundle();
        if (extras != null) {
            results.putAll(extras);
        }
        Bundle extra = getArguments().getBundle(EXTRA);
        if (extra != null) {
            results.putAll(extra);
        }
        boolean handled = false;
        Fragment target = getTargetFragment();
        if (target instanceof OnDialogResultListener) {
            handled = ((OnDialogResultListener) target).onResult(tag, which, results);
        }
        if (!handled && getActivity() instanceof OnDialogResultListener) {
            handled = ((OnDialogResultListener) getActivity()).onResult(tag, which, results);
        }
        return handled;
    }
}
