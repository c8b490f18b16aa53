package app.feed;

import android.view.View;

/** A simple OnClickListener which does nothing. */
public final class EmptyClickListener implements View.OnClickListener {
	/**
	 * Clicks reach this listener and end here with no effect.
	 */
	@Override public final void onClick(View v) {
	}
}
