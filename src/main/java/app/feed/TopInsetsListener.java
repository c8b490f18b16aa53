/*
 * Keeps a view below the system bars by setting its top margin to their top inset, leaving the
 * other margins as they are.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class TopInsetsListener implements OnApplyWindowInsetsListener {

    // Applies the top inset as margin
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = b.top;
        v.setLayoutParams(mlp);
        // Child views never receive these insets, because they are reported as consumed.
        return WindowInsetsCompat.CONSUMED;
    }
}
