package evtaren.app;

import androidx.preference.EditTextPreference;

//no-op bind listener
public final class EmptyTextListener implements EditTextPreference.a_2 {
}
