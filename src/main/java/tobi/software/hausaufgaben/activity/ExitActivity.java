package tobi.software.hausaufgaben.activity;

import android.view.KeyEvent;

import tobi.software.hausaufgaben.preferences.AppCompatPreferenceActivity;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * Base of the settings screen, which is a PreferenceActivity and so cannot extend BaseActivity.
 * It gives that screen the same long press on back as BaseActivity.
 */
public abstract class ExitActivity extends AppCompatPreferenceActivity {

    /**
     * Activity.onKeyDown already tracks the back key, so a held back key arrives here.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && AppPreferences.alwaysExitOnLongBack) {
            finishAffinity();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
