package com.alvevik.tuneannouncerlib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * PreferenceActivity that routes content, menu, title and lifecycle calls through an
 * AppCompatDelegate so AppCompat features work here.
 */
public abstract class AppCompatPreferenceActivity
        extends PreferenceActivity {

    private AppCompatDelegate delegate;


    /**
     * Created lazily, so content and menu calls work even if they happen before onCreate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }


    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().d();
    }


    @Override
    public void invalidateOptionsMenu() {
        getDelegate().h();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate hooks run before super.onCreate. The content-view overrides below never
        // call super, so the delegate alone owns the content view.
        getDelegate().j();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // super runs first here and in the other late callbacks, and the delegate follows.
        super.onDestroy();
        getDelegate().i();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().g();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().f();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }
}
