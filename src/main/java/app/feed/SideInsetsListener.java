package app.feed;

import android.view.View;
import android.view.ViewGroup;

import m0.g1_2;

public final class SideInsetsListener implements m0.y {

    // Applies the left, bottom and right insets as margins
    @Override
    public final g1_2 a(View v, g1_2 insets) {
        e0.b_2 b = insets.a.f(7);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // The top margin is left untouched. The parent must supply MarginLayoutParams, or the cast
        // throws.
        mlp.leftMargin = b.a;
        mlp.bottomMargin = b.d;
        mlp.rightMargin = b.c;
        // Reassigning the params requests a layout so the new margins apply.
        v.setLayoutParams(mlp);
        return g1_2.b;
    }
}
