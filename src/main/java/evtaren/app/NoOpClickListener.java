package evtaren.app;

import android.view.View;

//nothing to do. Just cancel the snackbar
public final class NoOpClickListener implements View.OnClickListener {
	/**
	 * Used for the snackbar FeedUrlListener shows when no connection is available.
	 */
	@Override
	public void onClick(View v) {
		//nothing to do. Just cancel the snackbar
	}
}
