/*
 * Extends the AppCompat radio button with Material theme tinting. The constructor wraps the
 * context in a theme overlay and applies a button tint if the style gives one. It also reads the
 * useMaterialThemeColors flag. When that flag is set and no tint is present at attach time, a tint
 * list built from three theme colors is applied. That list is built once and cached in tintList,
 * and turning the flag off removes the tint.
 */
package app.widget;

import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import androidx.core.widget.CompoundButtonCompat;

import evtaren.app.R;

public final class MaterialRadioButton extends AppCompatRadioButton {
  // Order matches the colors built in getMaterialThemeColorsTintList()
  public static final int[][] CHECK_STATES =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
      };
  /**
   * Built on the first request from the theme colors and reused afterward; it is not rebuilt when
   * set again.
   */
  public ColorStateList tintList;
  /**
   * Starts from the style attribute, default false, and is checked again on attach.
   */
  public boolean useMaterialThemeColors;

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The theme tint is applied only when no tint is set yet, so a buttonTint from the style or an
    // earlier call wins.
    if (this.useMaterialThemeColors
        && CompoundButtonCompat.getButtonTintList(this) == null)
      setUseMaterialThemeColors(true);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    // The overlay is applied before the super call, so getContext() below returns the themed
    // context that the attributes are read from.
    super(MaterialThemeOverlay.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs);
    Context themedContext = this.getContext();
    TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialRadioButton, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
    // The button tint is applied only when the style sets it.
    if (typedArray.hasValue(R.styleable.MaterialRadioButton_buttonTint))
      CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, typedArray, R.styleable.MaterialRadioButton_buttonTint));
    this.useMaterialThemeColors = typedArray.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
    // The TypedArray is returned to the system pool once both attributes are read.
    typedArray.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    if (this.tintList == null) {
      // Each color is resolved against this view's own themed context.
      int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
      int[] colors = new int[CHECK_STATES.length];
      // Each color is the given color laid over the surface color at an alpha: checked and enabled
      // uses the full activated color, unchecked and enabled uses onSurface at 0.54, and both
      // disabled states use 0.38. ColorStateList takes the first row of CHECK_STATES that matches,
      // so a checked enabled button uses row 0.
      colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0F);
      colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
      colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
      colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
      this.tintList = new ColorStateList(CHECK_STATES, colors);
    }
    return this.tintList;
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    // Passing null removes the button tint instead of restoring one from the style.
    CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }
}
