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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.m0_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import compat.MenuCallbacks;
import app.feed.NavAdListener;

import java.util.ArrayList;
import java.util.Objects;

public class NavigationHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  public ViewPager pager;
  public NavigationView navigationView;
  public FrameLayout adContainer;

  public AdView adView;

  public static final int defaultIndex = 0;

  @Override
  public final void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    View drawerView = drawer.e(GravityCompat.START);
    if (drawerView != null && DrawerLayout.n(drawerView)) {
      drawer.c();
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
    Objects.requireNonNull(getSupportActionBar()).q(getString(R.string.latest_news_screen_title));

    DrawerLayout drawer = findViewById(R.id.drawer_layout);

    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar);
    if (drawer.A == null) {
      drawer.A = new ArrayList<>();
    }
    drawer.A.add(toggle);

    // sync the toggle with the current drawer state
    DrawerLayout toggleDrawer = toggle.b;
    View startDrawer = toggleDrawer.e(GravityCompat.START);
    toggle.e((startDrawer != null && DrawerLayout.n(startDrawer)) ? 1.0F : 0.0F);

    View currentStartDrawer = toggleDrawer.e(GravityCompat.START);
    int contentDescription = (currentStartDrawer != null && DrawerLayout.n(currentStartDrawer)) ? toggle.e : toggle.d;
    boolean warned = toggle.f;
    ActionBarDrawerToggle.Delegate delegate = toggle.a;
    if (!warned && !delegate.a()) {
      Log.w("ActionBarDrawerToggle",
          "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
      toggle.f = true;
    }
    delegate.c(toggle.c, contentDescription);

    navigationView = findViewById(R.id.navigation_view);
    navigationView.setNavigationItemSelectedListener(this);

    // init the AdMob library
    MobileAds.initialize(this, new MobileAdsInitListener());

    this.adContainer = findViewById(R.id.navigation_home_adView_container);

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

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(NavigationHomeActivity.this, adWidth);
      }
    });

    HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
    pager = findViewById(R.id.pager);
    pager.setAdapter(adapter);
    ViewPager.j_2 pageListener = new ViewPager.j_2() {
      @Override
      public void c(int pageScrolled) {
        switch (pageScrolled) {
          case 1: {
            navigationView.setCheckedItem(R.id.nav_videos_screen);
            Objects.requireNonNull(getSupportActionBar()).q(getString(R.string.videos_screen_title));

            break;
          }
          case 2: {
            navigationView.setCheckedItem(R.id.nav_chat_screen);
            Objects.requireNonNull(getSupportActionBar()).q(getString(R.string.chat_screen_title));

            break;
          }
          default: {
            navigationView.setCheckedItem(R.id.nav_latest_news_screen);
            Objects.requireNonNull(getSupportActionBar()).q(getString(R.string.latest_news_screen_title));

            break;
          }
        }
      }
    };
    if (pager.a0 == null) {
      pager.a0 = new ArrayList<>();
    }
    pager.a0.add(pageListener);

    this.b(new MenuCallbacks() {
      @Override
      public boolean onMenuItemSelected(MenuItem menuItem) {
        Intent i;

        int id = menuItem.getItemId();
        if (id == R.id.action_settings) {
          i = new Intent(NavigationHomeActivity.this, SettingsActivity.class);
        } else {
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
      public void onPrepareMenu(Menu tb) {
      }

      @Override
      public void onMenuClosed(Menu tb) {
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

  public final class HomePagerAdapter extends m0_2 {
    public HomePagerAdapter(FragmentManager nvr) {
      super(nvr);
    }
  }

}
