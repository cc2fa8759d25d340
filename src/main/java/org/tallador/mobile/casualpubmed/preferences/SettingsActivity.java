/*
 * Fills a plain activity with the settings preference fragment.
 */
package org.tallador.mobile.casualpubmed.preferences;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen: shows the SettingsPreferenceFragment.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replace rather than add, so a fragment restored after recreation is swapped for a fresh
		// one instead of stacking.
		getFragmentManager().beginTransaction()
		 .replace(android.R.id.content, new SettingsPreferenceFragment()).commit();
	}

}
