package app.feed;

import android.view.View;
import android.view.ViewGroup;

import m0.g1_2;

public final class TopInsetsListener implements m0.y {

    // Applies the top inset as margin
    @Override
    public final g1_2 a(View v, g1_2 insets) {
        e0.b_2 b = insets.a.f(7);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Only the top margin changes; the other margins stay as they are.
        mlp.topMargin = b.b;
        v.setLayoutParams(mlp);
        return g1_2.b;
    }
}
