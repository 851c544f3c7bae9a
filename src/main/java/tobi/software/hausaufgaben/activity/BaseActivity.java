package tobi.software.hausaufgaben.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * Base of every screen of the app except the settings (see ExitActivity). With the setting
 * always_exit_on_long_back on, a long press on back leaves the app from any screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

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
