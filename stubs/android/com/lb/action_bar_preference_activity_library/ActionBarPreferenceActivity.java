/*
 * Replacement for a preference-screen library that is not served here, written from its one
 * caller: a PreferenceActivity that shows the preferences resource its subclass returns from a(),
 * with the platform action bar as b() and a(boolean) to show the bar's up button.
 */
package com.lb.action_bar_preference_activity_library;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public abstract class ActionBarPreferenceActivity extends PreferenceActivity {

    /** The preferences xml resource to show. */
    protected abstract int a();

    /** The screen's action bar. */
    protected ActionBar b() {
        return getActionBar();
    }

    /** Shows or hides the bar's up button, which arrives as android.R.id.home. */
    protected void a(boolean showHome) {
        b().setDisplayHomeAsUpEnabled(showHome);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(a());
    }
}
