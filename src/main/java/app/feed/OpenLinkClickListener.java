/*
 * On click, looks up the current item by the activity's docId through the repository's database
 * adapter and opens its link with an ACTION_VIEW intent, so the system picks the app.
 */
package app.feed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import evtaren.app.ItemViewActivity;

public final class OpenLinkClickListener implements View.OnClickListener {

    public final ItemViewActivity activity;

    public OpenLinkClickListener(ItemViewActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        String url = activity.viewModel.repository.dbAdapter.getItem(activity.docId).link.toString();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
