/*
 * Checks that a MaterialRadioButton built with useMaterialThemeColors takes its button tint from
 * the activity theme once it is added to the view.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.R.attr;
import android.app.Activity;
import android.content.res.ColorStateList;
import androidx.core.widget.CompoundButtonCompat;
import com.google.android.material.color.MaterialColors;
import evtaren.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialRadioButtonTest {
  @Test
  public void tintsItselfFromTheThemeWhenAttached() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    activity.setTheme(R.style.Theme_EvtaRen);
    MaterialRadioButton button = new MaterialRadioButton(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "true").build());
    activity.setContentView(button);
    ColorStateList tint = CompoundButtonCompat.getButtonTintList(button);
    int surface = MaterialColors.getColor(button, R.attr.colorSurface);
    int onSurface = MaterialColors.getColor(button, R.attr.colorOnSurface);
    assertEquals(MaterialColors.getColor(button, R.attr.colorControlActivated),
        tint.getColorForState(new int[] {attr.state_enabled, attr.state_checked}, 0));
    // The unchecked enabled state uses colorOnSurface laid over colorSurface at 54% opacity, while
    // checked uses colorControlActivated.
    assertEquals(MaterialColors.layer(surface, onSurface, 0.54f),
        tint.getColorForState(new int[] {attr.state_enabled}, 0));
  }
}
