/*
 * Keeps a view clear of the system bars at its sides and bottom, while its top margin stays as it
 * was.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class SideInsetsListener implements OnApplyWindowInsetsListener {

    // Applies the left, bottom and right insets as margins
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The cast needs the parent to give margin layout params; any other kind throws
        // ClassCastException here.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.leftMargin = b.left;
        mlp.bottomMargin = b.bottom;
        mlp.rightMargin = b.right;
        v.setLayoutParams(mlp);
        // Insets reported as consumed are not passed on to child views.
        return WindowInsetsCompat.CONSUMED;
    }
}
