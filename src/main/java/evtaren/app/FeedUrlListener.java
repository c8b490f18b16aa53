package evtaren.app;

import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;

//adds the entered url as a new feed source
public final class FeedUrlListener implements Preference.OnPreferenceChangeListener {
	public final SettingsActivity.NewsFeedSettingsFragment fragment;

	public FeedUrlListener(SettingsActivity.NewsFeedSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue must be a String; an empty one does nothing.
		String url = (String) newValue;
		//only act on a non-empty url
		if (!url.equals("")) {
			// Without a connection no task is queued, and only the snackbar is shown.
			if(EvtaRenApplication.isNetworkAvailable()) {
				//first, add the source to the db
				NewsFeedRepository repo = fragment.viewModel.repository;
				// AddFeedTask is an inner class, so it is created from the repository it writes
				// to.
				NewsFeedRepository.AddFeedTask task = repo.new AddFeedTask(url);

				//handle the result once done
				EvtaRenApplication.ResultCallback callback = new SourceAddedCallback(repo);

				EvtaRenApplication.executeAsync(task, callback);
			}
			else {
				Snackbar snack = Snackbar.make(fragment.requireActivity().findViewById(android
						.R.id.content), R.string.no_connection_text, Snackbar.LENGTH_LONG);
				snack.setAction("OK", new NoOpClickListener());
				snack.show();
			}
		}
		return true;
	}
}
