package tobi.software.hausaufgaben.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that forwards lifecycle, menu and content calls to a delegate, so
 * subclasses can use getSupportActionBar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private g appCompatDelegate;

    /**
     * Created on first use and kept, so every override talks to the same instance.
     */
    private g getDelegate() {
        if (this.appCompatDelegate == null) {
            this.appCompatDelegate = g.a(this, null);
        }
        return this.appCompatDelegate;
    }

    public android.support.v7.app.a getSupportActionBar() {
        return getDelegate().a();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().a(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The delegate is prepared before super.onCreate, so it exists before PreferenceActivity
        // sets up its content.
        getDelegate().i();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().b(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes through the delegate instead of straight to PreferenceActivity.
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }
}
