/*
 * Hosts three swipeable screens in a ViewPager, with news at position 0, videos at 1 and chat at
 * 2, plus a navigation drawer kept in step with it. Picking a drawer entry moves the pager. Each
 * page change then checks the matching drawer entry and sets the toolbar title, so both paths end
 * in the same state. The activity also initializes the mobile ads SDK, builds an anchored adaptive
 * banner in a posted task, and forwards pause, resume and destroy to it.
 */
package evtaren.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import app.feed.NavAdListener;
import app.feed.NewsFeedFragment;
import app.feed.TwitterLandingFragment;
import app.feed.VideoFeedFragment;

import java.util.ArrayList;
import java.util.Objects;

public class NavigationHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  public ViewPager pager;
  public NavigationView navigationView;
  public FrameLayout adContainer;

  public AdView adView;

  public static final int defaultIndex = 0;

  /**
   * An open drawer absorbs the first back press; only a closed drawer lets back leave the
   * activity.
   */
  @Override
  public final void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawers();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_navigation_home);

    MaterialToolbar toolbar = findViewById(R.id.toolbar);
    // enable the action bar
    getDelegate().setSupportActionBar(toolbar);
    Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.latest_news_screen_title));

    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    // The toggle ties the toolbar's navigation button to the drawer. syncState makes the button's
    // icon match whether the drawer is open.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, 0);
    drawer.addDrawerListener(toggle);

    // sync the toggle with the current drawer state
    toggle.syncState();

    navigationView = findViewById(R.id.navigation_view);
    navigationView.setNavigationItemSelectedListener(this);

    // init the AdMob library
    MobileAds.initialize(this, new MobileAdsInitListener());

    this.adContainer = findViewById(R.id.navigation_home_adView_container);

    // Deferred through post, so adView is null until this runs; onPause, onResume and onDestroy
    // check for that.
    this.adContainer.post(new Runnable() {
      @Override
      public void run() {
        NavigationHomeActivity.this.adView = new AdView(NavigationHomeActivity.this);
        NavigationHomeActivity.this.adView.setAdUnitId(getString(R.string.navigation_banner_ad_unit_id));
        NavigationHomeActivity.this.adView.setAdListener(new NavAdListener(NavigationHomeActivity.this));

        AdSize adSize = getAdSize();
        NavigationHomeActivity.this.adView.setAdSize(adSize);

        NavigationHomeActivity.this.adContainer.removeAllViews();
        NavigationHomeActivity.this.adContainer.addView(NavigationHomeActivity.this.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        NavigationHomeActivity.this.adView.loadAd(adRequest);
      }

      protected AdSize getAdSize() {
        Display display = NavigationHomeActivity.this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp. For example, 1440 px at density 3.5 gives 411 dp, which sizes the anchored
        // adaptive banner for the current orientation.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(NavigationHomeActivity.this, adWidth);
      }
    });

    HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
    pager = findViewById(R.id.pager);
    pager.setAdapter(adapter);
    ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Positions must match HomePagerAdapter.getItem. Any position other than 1 or 2 falls to
        // the news entry and title.
        switch (position) {
          case 1: {
            navigationView.setCheckedItem(R.id.nav_videos_screen);
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.videos_screen_title));

            break;
          }
          case 2: {
            navigationView.setCheckedItem(R.id.nav_chat_screen);
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.chat_screen_title));

            break;
          }
          default: {
            navigationView.setCheckedItem(R.id.nav_latest_news_screen);
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.latest_news_screen_title));

            break;
          }
        }
      }
    };
    pager.addOnPageChangeListener(pageListener);

    addMenuProvider(new MenuProvider() {
      @Override
      public boolean onMenuItemSelected(MenuItem menuItem) {
        Intent i;

        int id = menuItem.getItemId();
        if (id == R.id.action_settings) {
          i = new Intent(NavigationHomeActivity.this, SettingsActivity.class);
        } else {
          // Returning false leaves ids other than settings to other handlers.
          return false;
        }

        startActivity(i);

        return true;
      }

      @Override
      public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.default_items, menu);
      }

      @Override
      public void onPrepareMenu(Menu menu) {
      }

      @Override
      public void onMenuClosed(Menu menu) {
      }
    });
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public final void onDestroy() {
    if (this.adView != null) {
      this.adView.destroy();
    }

    this.adView = null;
    this.adContainer = null;
    this.pager = null;
    this.navigationView = null;

    super.onDestroy();
  }

  @Override
  public final void onPause() {
    if (this.adView != null) {
      this.adView.pause();
    }

    super.onPause();
  }

  @Override
  public final void onResume() {
    if (this.adView != null) {
      this.adView.resume();
    }

    super.onResume();
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Maps a drawer id to a page: videos to 1, chat to 2, and anything else to 0. setCurrentItem
    // fires onPageSelected, which then checks the drawer item and sets the title.
    pager.setCurrentItem(id == R.id.nav_videos_screen ? 1 : id == R.id.nav_chat_screen ? 2 : 0);
    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
    return true;
  }

  /**
   * Creates each page's fragment on demand. getCount must stay in line with the three positions
   * handled in getItem and onPageSelected.
   */
  public final class HomePagerAdapter extends FragmentPagerAdapter {
    public HomePagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      // A new fragment is built for each call; position 0 and any other value not 1 or 2 give the
      // news feed.
      return position == 1 ? new VideoFeedFragment() : position == 2 ? new TwitterLandingFragment() : new NewsFeedFragment();
    }

    @Override
    public int getCount() {
      return 3;
    }
  }

}
