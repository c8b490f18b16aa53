/*
 * Handles the result of adding a news source. When the stored feed has an id other than -1, it
 * adds a preference entry for it to the category, shows a success snackbar and clears the entry
 * text. Any other id gets a failure snackbar instead. Afterwards it writes null back to the
 * repository's addedFeed, so the next add attempt starts from an empty result.
 */
package evtaren.app;

import android.content.Context;

import androidx.lifecycle.Observer;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceCategory;

import app.feed.ItemInfo;

import com.google.android.material.snackbar.Snackbar;

public final class FeedAddObserver implements Observer<ItemInfo> {
	public final SettingsActivity.NewsFeedSettingsFragment fragment;
	public final Context context;
	public final PreferenceCategory category;
	public final EditTextPreference preference;

	public FeedAddObserver(SettingsActivity.NewsFeedSettingsFragment fragment, Context context, PreferenceCategory category, EditTextPreference preference) {
		this.fragment = fragment;
		this.context = context;
		this.category = category;
		this.preference = preference;
	}

	@Override
	public void onChanged(ItemInfo info) {
		// A null value, such as the one written by the reset below, is ignored.
		if (info != null) {
			//notify the user whether the source was added
			if (info.id != -1) {
				//add the preference, too
				fragment.addSourcePreference(context, info, category);

				Snackbar snack = Snackbar.make(fragment.requireActivity().findViewById(android
						.R.id.content), "Successfully added source", Snackbar.LENGTH_LONG);
				snack.setAction("OK", new SuccessSnackbarListener());
				snack.show();
				//empty the text
				preference.setText("");
			}
			else {
				// LENGTH_INDEFINITE keeps the failure message on screen until the user taps OK.
				Snackbar snack = Snackbar.make(fragment.requireActivity().findViewById(android
						.R.id.content), "Unsuccessful. Must enter a valid RSS URL that hasn't already been added", Snackbar.LENGTH_INDEFINITE);
				snack.setAction("OK", new FailureSnackbarListener());
				snack.show();
			}

			//reset the result
			fragment.viewModel.repository.addedFeed.setValue(null);
		}
	}
}
