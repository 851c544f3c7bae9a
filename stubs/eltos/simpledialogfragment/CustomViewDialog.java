// Stand-in for eltos SimpleDialogFragments (CustomViewDialog), written from the app's calls, not the library's code.
package eltos.simpledialogfragment;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A SimpleDialog whose content is a view made by the subclass. The subclass's
 * {@link #onResult(int)} bundle is merged into every result it reports.
 */
public abstract class CustomViewDialog<This extends CustomViewDialog<This>> extends SimpleDialog<This> {

    private LayoutInflater inflater;

    /**
     * Creates the content view of the dialog.
     */
    protected abstract View onCreateContentView(Bundle savedInstanceState);

    /**
     * The results of the content for the given button or code; null for none.
     */
    protected Bundle onResult(int which) {
        return null;
    }

    @Override
    void onPrepareBuilder(AlertDialog.Builder builder, Bundle savedInstanceState) {
        inflater = LayoutInflater.from(builder.getContext());
        builder.setView(onCreateContentView(savedInstanceState));
    }

    protected final View inflate(int layoutResId) {
        return inflater.inflate(layoutResId, null, false);
    }

    protected final View inflate(int layoutResId, ViewGroup root, boolean attachToRoot) {
        return inflater.inflate(layoutResId, root, attachToRoot);
    }

    @Override
    protected boolean callResultListener(int which, Bundle extras) {
        Bundle results = new Bundle();
        if (extras != null) {
            results.putAll(extras);
        }
        Bundle content = onResult(which);
        if (content != null) {
            results.putAll(content);
        }
        return super.callResultListener(which, results);
    }
}
