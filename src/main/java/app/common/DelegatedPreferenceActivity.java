package app.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import b.b.k.a_2;
import b.b.k.e;

/*
 * USE CASE
 * public class YourActivity extends DelegatedPreferenceActivity
 */

public abstract class DelegatedPreferenceActivity extends PreferenceActivity {
    public e delegate;
    /**
     * Created lazily on first use and then kept, so every override below talks to the same
     * delegate for the activity's lifetime.
     */
    public final e getDelegate() {
        if (this.delegate == null) {
            this.delegate = e.e(this, null);
        }

        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().c(view, params);
    }

    public a_2 getSupportActionBar() {
        return this.getDelegate().k();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().j();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().m();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().p(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, unlike the other lifecycle hooks, which
        // call super first and then forward.
        this.getDelegate().l();
        this.getDelegate().q(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getDelegate().r();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().s(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        this.getDelegate().t();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getDelegate().w();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().D(title);
    }

    /**
     * None of the setContentView or addContentView overrides call super; content goes only through
     * the delegate.
     */
    @Override
    public void setContentView(int layoutResId) {
        this.getDelegate().z(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().A(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().B(view, params);
    }
}
