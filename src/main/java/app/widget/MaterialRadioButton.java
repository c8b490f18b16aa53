package app.widget;

import a3.e_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.m0_2;

import f4.q;

import k4.c_2;

import q0.b_2;

import evtaren.app.R;

/**
 * Radio button that can color its button from theme attributes, with one color for each
 * combination of enabled and checked.
 */
public final class MaterialRadioButton extends m0_2 {
  // Order matches the colors built in getMaterialThemeColorsTintList()
  public static final int[][] CHECK_STATES =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
      };
  public ColorStateList tintList;
  public boolean useMaterialThemeColors;

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Theme colors are applied again on attach only when the flag is set and the current tint list
    // reads as null, so a tint list that is already present is kept.
    if (this.useMaterialThemeColors
        && (Build.VERSION.SDK_INT >= 21 ? b_2.a_2.a(this) : getSupportButtonTintList()) == null)
      setUseMaterialThemeColors(true);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    super(t4.a_2.a(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs);
    Context context2 = this.getContext();
    TypedArray typedArray = q.d(context2, attrs, d3.b_2.D, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
    // Indexes 0 and 1 follow the attribute array passed to q.d. Index 0 is applied only when the
    // style sets it.
    if (typedArray.hasValue(0))
      b_2.b(this, c_2.a(context2, typedArray, 0));
    this.useMaterialThemeColors = typedArray.getBoolean(1, false);
    // The TypedArray is recycled after the last read, so no reads may follow this line.
    typedArray.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once and kept in tintList. Setting tintList to null makes the next call rebuild it
    // from the current theme.
    if (this.tintList == null) {
      int colorControlActivated = e_2.e(this, R.attr.colorControlActivated);
      int colorOnSurface = e_2.e(this, R.attr.colorOnSurface);
      int colorSurface = e_2.e(this, R.attr.colorSurface);
      // Each entry pairs with the CHECK_STATES row at the same index: enabled+checked 1.0,
      // enabled+unchecked 0.54, and both disabled rows 0.38.
      int[] colors = new int[CHECK_STATES.length];
      colors[0] = e_2.h(1.0F, colorSurface, colorControlActivated);
      colors[1] = e_2.h(0.54F, colorSurface, colorOnSurface);
      colors[2] = e_2.h(0.38F, colorSurface, colorOnSurface);
      colors[3] = e_2.h(0.38F, colorSurface, colorOnSurface);
      this.tintList = new ColorStateList(CHECK_STATES, colors);
    }
    return this.tintList;
  }

  /**
   * False passes null instead of a list. True builds the cached list or reuses it.
   */
  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    b_2.b(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }
}
