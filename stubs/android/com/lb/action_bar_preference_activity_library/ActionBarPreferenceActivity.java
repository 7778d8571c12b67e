/*
 * Replacement for a preference-screen library that is not served here, written from its one
 * caller: a PreferenceActivity that shows the preferences resource its subclass returns from
 * getPreferencesResId(), under the platform action bar.
 */
package com.lb.action_bar_preference_activity_library;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public abstract class ActionBarPreferenceActivity extends PreferenceActivity {

    /** The preferences xml resource to show. */
    protected abstract int getPreferencesResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesResId());
    }
}
