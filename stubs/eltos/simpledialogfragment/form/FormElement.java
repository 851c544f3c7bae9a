// Stand-in for eltos SimpleDialogFragments (form.FormElement), written from the app's calls, not the library's code.
package eltos.simpledialogfragment.form;

import android.os.Bundle;

/**
 * One field of a {@link SimpleFormDialog}. Its settings are kept in a bundle, so the dialog can
 * keep them in its arguments.
 */
public abstract class FormElement<T extends FormElement<T>> {

    static final String KEY = "FormElement.key";
    static final String REQUIRED = "FormElement.required";

    final Bundle settings = new Bundle();

    FormElement(String key) {
        settings.putString(KEY, key);
    }

    /**
     * The positive button is refused while a required field is empty.
     */
    @SuppressWarnings("unchecked")
    public T required() {
        settings.putBoolean(REQUIRED, true);
        return (T) this;
    }
}
