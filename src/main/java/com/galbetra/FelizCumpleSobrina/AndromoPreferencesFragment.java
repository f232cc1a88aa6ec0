package com.galbetra.FelizCumpleSobrina;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Empty body for a(), so calling it does nothing here.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void a() {
	}
}
