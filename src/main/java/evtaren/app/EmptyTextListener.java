/*
 * Supplies an edit-text bind listener that leaves the bound field exactly as it is.
 */
package evtaren.app;

import android.widget.EditText;

import androidx.preference.EditTextPreference;

//no-op bind listener
public final class EmptyTextListener implements EditTextPreference.OnBindEditTextListener {
	@Override
	public void onBindEditText(EditText editText) {
	}
}
