/*
 * Click listener that ignores every click, used by Q's load-failure snackbar.
 */
package app.feed;

import android.view.View;

public final class EmptyClickListener2 implements View.OnClickListener {

    @Override
    public final void onClick(View ignore) {
    }
}
