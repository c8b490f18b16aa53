/*
 * Drives SettingsActivity under Robolectric against a reset news database. It covers the dark-mode
 * list, the news-sources subscreen with its enable switches, and adding a source from a locally
 * served RSS file. Helpers pair each UI action with idle() so dialogs and fragment changes are in
 * place before the next lookup. openDialog returns the newest dialog, and enterSource fills in and
 * confirms the add-source dialog. Sources are stored straight into the feeds table and found again
 * by their row id, which is the key of their switch.
 */
package evtaren.app;

import static evtaren.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.feed.ItemInfo;
import app.feed.NewsFeedDbAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private NewsFeedDbAdapter db;
  private SettingsActivity activity;

  @Before
  public void launch() {
    db = TestApp.reset();
    activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    idle();
  }

  private static void idle() {
    // Runs main-looper work, including tasks due within half a second, so clicks, dialogs and
    // fragment transactions complete.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  private PreferenceFragmentCompat shown() {
    // The preference fragment now in the settings container, which changes when a subscreen opens.
    return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
  }

  private AlertDialog openDialog(Preference preference) {
    preference.performClick();
    idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private PreferenceCategory openSources() {
    PreferenceScreen screen = shown().getPreferenceScreen();
    // Clicks each top-level preference that names a fragment, opening its subscreen, then looks up
    // the sources category in whatever is shown afterwards.
    for (int i = 0; i < screen.getPreferenceCount(); i++)
      if (screen.getPreference(i).getFragment() != null) screen.getPreference(i).performClick();
    idle();
    return shown().findPreference("news_sources_list_category");
  }

  private void enterSource(String url) {
    AlertDialog dialog = openDialog(shown().findPreference("add_source"));
    ((EditText) dialog.findViewById(android.R.id.edit)).setText(url);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private String snackbarText() {
    TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    // Empty when no snackbar is shown, so waitFor can poll before one appears.
    return text == null ? "" : text.getText().toString();
  }

  private long storeSource(String title) throws Exception {
    ItemInfo feed = new ItemInfo();
    feed.url = new URL("https://www.example.com/" + title);
    feed.homepage = new URL("https://www.example.com/");
    feed.title = title;
    // State 1 stores the source as switched on; the returned row id is its switch's key.
    feed.state = 1;
    return db.database.insert("feeds", null, NewsFeedDbAdapter.feedValues(feed));
  }

  @Test
  public void darkModeChoiceSetsNightMode() {
    UiModeManager uiModeManager = app.getSystemService(UiModeManager.class);
    ListPreference darkMode = shown().findPreference("darkmode");
    // The index comes from the stored value, so the test does not depend on the order of the
    // entries.
    openDialog(darkMode).getListView().performItemClick(null, darkMode.findIndexOfValue("dark"), 0);
    idle();
    assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(uiModeManager).getApplicationNightMode());
    openDialog(darkMode).getListView().performItemClick(null, darkMode.findIndexOfValue("light"), 0);
    idle();
    assertEquals(UiModeManager.MODE_NIGHT_NO, shadowOf(uiModeManager).getApplicationNightMode());
    // The preference keeps the value string, not the index.
    assertEquals("light", PreferenceManager.getDefaultSharedPreferences(app).getString("darkmode", null));
  }

  @Test
  public void switchedOffSourceStoredDisabledAndListedLast() throws Exception {
    long first = storeSource("First"), second = storeSource("Second");
    PreferenceCategory sources = openSources();
    assertEquals("News sources", activity.getTitle().toString());
    sources.findPreference(Long.toString(first)).performClick();
    // Clicking the switch turns it off and writes state 0 to the database.
    assertEquals(0, db.getFeed(first).state);

    // Navigating up returns to the main screen and restores its title.
    assertTrue(activity.onSupportNavigateUp());
    idle();
    assertEquals(activity.getString(R.string.setting_activity_title), activity.getTitle().toString());
    sources = openSources();
    // Reopened, the enabled source comes first and the switched-off one last, unchecked.
    assertEquals(Long.toString(second), sources.getPreference(0).getKey());
    assertEquals(Long.toString(first), sources.getPreference(1).getKey());
    assertTrue(((SwitchPreference) sources.getPreference(0)).isChecked());
    assertFalse(((SwitchPreference) sources.getPreference(1)).isChecked());
  }

  @Test
  public void localFeedAddedOnceThenRefused() throws Exception {
    TestApp.online();
    HttpServer server = TestApp.serve(folder.getRoot());
    String base = TestApp.base(server) + "/";
    // %2$s reuses the link as the guid, so each item's guid equals its link.
    String item = "<item><title>%s</title><link>%s</link><guid>%2$s</guid><description>Story</description>"
        + "<pubDate>Mon, 02 Dec 2024 10:00:00 GMT</pubDate></item>";
    Files.writeString(new File(folder.getRoot(), "news.xml").toPath(),
        "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local news</title><link>" + base
            + "</link><description>News</description>" + String.format(item, "One", base + "1")
            + String.format(item, "Two", base + "2") + "</channel></rss>");
    try {
      PreferenceCategory sources = openSources();
      enterSource(base + "news.xml");
      // The switch appears once the feed has been fetched and stored, titled from the channel and
      // checked.
      waitFor(() -> sources.getPreferenceCount() == 1);
      SwitchPreference added = (SwitchPreference) sources.getPreference(0);
      assertEquals("Local news", added.getTitle().toString());
      assertTrue(added.isChecked());
      waitFor(() -> !snackbarText().isEmpty());
      assertEquals("Successfully added source", snackbarText());
      // Both items of the feed are stored under the new source, whose id is the switch key.
      assertEquals(2, db.getItems(Long.parseLong(added.getKey())).size());

      enterSource(base + "news.xml");
      // The same URL again is refused with an 'Unsuccessful' snackbar and no second switch.
      waitFor(() -> snackbarText().startsWith("Unsuccessful"));
      assertEquals(1, sources.getPreferenceCount());

      // a url whose words all stand in the stored one is still a new source
      Files.copy(new File(folder.getRoot(), "news.xml").toPath(), new File(folder.getRoot(), "news").toPath());
      // 'news' serves the same content under a different URL and is added as a second source.
      enterSource(base + "news");
      waitFor(() -> sources.getPreferenceCount() == 2);
    } finally {
      // Stopped here, since this test starts its own server.
      server.stop(0);
    }
  }
}
