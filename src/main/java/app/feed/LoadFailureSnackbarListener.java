/*
 * Click listener that ignores every click, used by VideoFeedFragment's load-failure snackbar.
 */
package app.feed;

import android.view.View;

public final class LoadFailureSnackbarListener implements View.OnClickListener {

    @Override
    public final void onClick(View ignore) {
    }
}
