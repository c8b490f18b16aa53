package evtaren.app;

import android.view.View;

//listener for the failure snackbar
public final class FailureSnackbarListener implements View.OnClickListener {
	/**
	 * Attached to the indefinite snackbar shown when a source could not be added.
	 */
	@Override
	public void onClick(View v) {
		//nothing to do
	}
}
