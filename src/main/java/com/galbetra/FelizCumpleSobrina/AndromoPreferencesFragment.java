package com.galbetra.FelizCumpleSobrina;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Empty body for onCreatePreferences, so the fragment shows a preference screen with no entries.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
