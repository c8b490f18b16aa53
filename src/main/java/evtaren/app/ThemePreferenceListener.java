/*
 * Applies a newly chosen theme through EvtaRenApplication.applyDarkMode and returns true so the
 * preference stores the new value.
 */
package evtaren.app;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;

import androidx.preference.Preference;

public final class ThemePreferenceListener implements Preference.OnPreferenceChangeListener {

	public final SettingsActivity.MainSettingsFragment fragment;

	public ThemePreferenceListener(SettingsActivity.MainSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A UiModeManager is fetched only on API S and above; older versions pass null instead.
		UiModeManager manager =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (UiModeManager)fragment.requireContext().getSystemService(Context.UI_MODE_SERVICE) : null;
		EvtaRenApplication.applyDarkMode((String)newValue, manager);
		return true;
	}
}
