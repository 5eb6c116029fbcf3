/*
 * Looks up a Preference by key, as a preference screen does.
 */
package com.fenrenix.app.androidservice.interfaces.gui;

import android.preference.Preference;

public interface PreferenceFinder
{
    Preference findPreference(CharSequence s);
}
