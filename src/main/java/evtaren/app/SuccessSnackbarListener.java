package evtaren.app;

import android.view.View;

//listener for the success snackbar
//nothing to do. Just cancel the snackbar
public final class SuccessSnackbarListener implements View.OnClickListener {
	/**
	 * Attached to the snackbar FeedAddObserver shows after a source is stored.
	 */
	@Override
	public void onClick(View v) {
		//nothing to do
	}
}
