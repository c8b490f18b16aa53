/*
 * Launches NavigationHomeActivity with a local API server and checks the navigation drawer, back
 * handling, the settings menu item and the ad banner. Every drawer change is followed by idle(),
 * which advances the main looper and steps the drawer so its open or closed state settles before
 * assertions run.
 */
package evtaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.feed.NewsFeedFragment;
import app.feed.TwitterLandingFragment;
import app.feed.VideoFeedFragment;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationHomeActivityTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private HttpServer server;
  private NavigationHomeActivity activity;
  private DrawerLayout drawer;

  @Before
  public void launch() throws Exception {
    TestApp.reset();
    server = TestApp.serve(folder.getRoot()); // APIs with no data
    // setup() takes the activity through create, start and resume.
    activity = Robolectric.buildActivity(NavigationHomeActivity.class).setup().get();
    drawer = activity.findViewById(R.id.drawer_layout);
    idle();
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private void idle() {
    // Advancing a second lets delayed main-thread work and the drawer's animation timing run out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    drawer.computeScroll(); // Robolectric draws no frames: this is the frame step that ends the drawer's slide
    // Runs anything the scroll step posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Opens the drawer, picks a menu item, then checks the pager page, the fragment on it, the
   * action bar title, the checked item, and that the drawer closed.
   */
  private void select(int itemId, int page, Class<?> fragment, int title) {
    drawer.openDrawer(GravityCompat.START);
    idle();
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
    idle();
    assertEquals(page, activity.pager.getCurrentItem());
    assertEquals(fragment, activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getClass());
    assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
    assertEquals(itemId, activity.navigationView.getCheckedItem().getItemId());
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
  }

  @Test
  public void drawerItemsShowTheirPages() {
    select(R.id.nav_videos_screen, 1, VideoFeedFragment.class, R.string.videos_screen_title);
    select(R.id.nav_chat_screen, 2, TwitterLandingFragment.class, R.string.chat_screen_title);
    // Ending on page 0 also covers returning to the first page after visiting others.
    select(R.id.nav_latest_news_screen, 0, NewsFeedFragment.class, R.string.latest_news_screen_title);
  }

  @Test
  public void backClosesOpenDrawerBeforeLeaving() {
    drawer.openDrawer(GravityCompat.START);
    idle();
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    // With the drawer open, back only closes it and the activity stays.
    activity.onBackPressed();
    idle();
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void settingsItemStartsSettings() {
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void failedBannerLoadHidesBanner() {
    // The banner stays the container's only child, but hidden.
    assertEquals(1, activity.adContainer.getChildCount());
    assertEquals(activity.adView, activity.adContainer.getChildAt(0));
    assertEquals(View.GONE, activity.adView.getVisibility());
  }
}
