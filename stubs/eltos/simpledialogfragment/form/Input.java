// Stand-in for eltos SimpleDialogFragments (form.Input), written from the app's calls, not the library's code.
package eltos.simpledialogfragment.form;

/**
 * A text field; its text is returned as a String under its key.
 */
public class Input extends FormElement<Input> {

    static final String HINT = "Input.hint";
    static final String INPUT_TYPE = "Input.inputType";

    private Input(String key) {
        super(key);
    }

    public static Input plain(String key) {
        return new Input(key);
    }

    public Input hint(int hintResId) {
        settings.putInt(HINT, hintResId);
        return this;
    }

    /**
     * An {@link android.text.InputType} value.
     */
    public Input inputType(int inputType) {
        settings.putInt(INPUT_TYPE, inputType);
        return this;
    }
}
