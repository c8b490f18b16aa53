package evtaren.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.feed.NewsFeedDbAdapter;
import app.feed.TweetDbAdapter;
import app.feed.VideoDbAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** What the Robolectric tests share. Every test class that runs app code starts with reset(). */
public final class TestApp {
  private TestApp() {}

  /**
   * Drops the process-wide singletons an earlier test left (they hold its Application and database) and deletes the
   * seeded web sources, so no outside host is contacted. Returns the new news database.
   */
  public static NewsFeedDbAdapter reset() {
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    NewsFeedRepository.instance = null;
    TweetViewModel.instance = null;
    TweetDbAdapter.instance = null;
    VideoViewModel.instance = null;
    VideoDbAdapter.instance = null;
    NewsFeedDbAdapter db = NewsFeedDbAdapter.instance = new NewsFeedDbAdapter(RuntimeEnvironment.getApplication());
    db.database.delete("feeds", null, null);
    return db;
  }

  /** Starts the stand-in server on folder and points the app's API settings at it. */
  public static HttpServer serve(File folder) throws IOException {
    HttpServer server = StandInServer.start(0, folder);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("youtube_api_url", base(server) + "/youtube/v3/").putString("twitter_api_url", base(server) + "/1.1/")
        .commit();
    return server;
  }

  public static String base(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Gives the active network the internet capability (Robolectric's network has none of its own). */
  public static void online() {
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  /** Opens the home screen on the given page and returns that page's fragment. */
  public static <T extends Fragment> T page(int page, Class<T> type) {
    NavigationHomeActivity activity = Robolectric.buildActivity(NavigationHomeActivity.class).setup().get();
    activity.pager.setCurrentItem(page);
    ShadowLooper.idleMainLooper();
    for (Fragment f : activity.getSupportFragmentManager().getFragments())
      if (type.isInstance(f)) return type.cast(f);
    throw new AssertionError(type + " not shown");
  }

  public static View row(ListFragment page, int i) {
    return page.getListAdapter().getView(i, null, page.getListView());
  }

  public static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Idles the main looper while background work runs, its clock keeping pace so animations end, until condition holds (asserted, after at most 10 s). */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }
    assertTrue(condition.getAsBoolean());
  }
}
