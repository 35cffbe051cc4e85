/*
 * Gives a PreferenceActivity AppCompat features by routing content-view, menu, title and lifecycle
 * calls to a single lazily created AppCompatDelegate. Subclasses get the action bar and menu
 * inflater from that delegate instead of the framework. The delegate sees onCreate before the
 * activity's own super.onCreate. The later lifecycle hooks call super first and then the delegate.
 */
package app.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/*
 * USE CASE
 * public class YourActivity extends DelegatedPreferenceActivity
 */

public abstract class DelegatedPreferenceActivity extends PreferenceActivity {
    public AppCompatDelegate delegate;
    /**
     * Creates the delegate on first use and reuses it afterwards, so every forwarding method works
     * on the same delegate. The null argument supplies no AppCompatCallback.
     */
    public final AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }

        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // installViewFactory has to run before anything is inflated so AppCompat can supply its
        // own widget versions. Views inflated before this point are not affected.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    /**
     * Keeps the delegate's title, shown in the support action bar, in step with the activity
     * title. The color argument is not passed on.
     */
    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().setTitle(title);
    }

    /**
     * Content goes through the delegate so that it is placed inside AppCompat's decor, which holds
     * its action bar, rather than directly in the window.
     */
    @Override
    public void setContentView(int layoutResId) {
        this.getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }
}
