/*
 * Handles the WebView's find results for the item screen: when counting ends it advances to the
 * next match and, if any match was found, unregisters itself.
 */
package app.feed;

import android.webkit.WebView;

import evtaren.app.ItemViewActivity;

public final class FindResultListener implements WebView.FindListener {

    public final ItemViewActivity activity;

    public FindResultListener(ItemViewActivity a) {
        activity = a;
    }

    @Override
    public final void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        if (isDoneCounting) {
            activity.webView.findNext(true);
            if (numberOfMatches > 0) {
                activity.webView.setFindListener(null);
            }
        }
    }
}
