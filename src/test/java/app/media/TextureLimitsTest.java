/*
 * Checks that, with no GL context under Robolectric, TextureLimits.maxSize falls back to 2048 for
 * both width and height.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureLimitsTest {
  @Test
  public void noGlContextGivesTheFloorForBothSides() {
    assertEquals(2048, TextureLimits.maxSize.getWidth());
    assertEquals(2048, TextureLimits.maxSize.getHeight());
  }
}
