/*
 * Shows the app's settings screen, built from the preferences XML resource, so changes are stored
 * in the default shared preferences.
 */
package org.mitarex.avesha.mobilebank;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over res/xml/preferences.xml.
 */
public class EditPreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
