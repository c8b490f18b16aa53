package evtaren.app;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;

import androidx.preference.Preference;

import java.io.Serializable;

public final class ThemePreferenceListener implements Preference.c_2 {

	public final SettingsActivity.MainSettingsFragment fragment;

	public ThemePreferenceListener(SettingsActivity.MainSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void a(Preference preference, Serializable newValue) {
		// The UiModeManager is only fetched on API 31 and above; older versions pass null to
		// applyDarkMode.
		UiModeManager manager =  Build.VERSION.SDK_INT >= 31 ? (UiModeManager)fragment.W().getSystemService(Context.UI_MODE_SERVICE) : null;
		EvtaRenApplication.applyDarkMode((String)newValue, manager);
	}
}
