/*
 * Runs the app end to end under Robolectric against a local HTTP server. It clears shared
 * singletons, starts the server on a temporary folder and points the app's API settings at it. It
 * fills that folder with a feed, images and TSV rows, marks the network online, and adds the feed
 * as a news source through the Settings screens. It then opens the home activity and draws each
 * pager page into a PNG. settle() alternates main-looper idling with real sleeps so background
 * loading finishes before each capture.
 */
package evtaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as the launcher would, against the stand-in server of stubs/ (started here on
 * data this example makes), and writes a PNG of each of the three pages to target/screenshots.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartExample {

  @Test
  public void start() throws Exception {
    TestApp.reset(); // the seeded web sources are not contacted
    File data = Files.createTempDirectory("standin").toFile();
    // the app's settings pointed at the stand-in server
    HttpServer server = TestApp.serve(data);
    // The trailing slash lets every file URL be base plus a file name, such as base + "feed.xml"
    // or base + "image0.png".
    String base = TestApp.base(server) + "/";
    // The data needs the server's port inside its URLs, so it is written after the server starts;
    // the server reads its files again on each request.
    makeData(data, base);
    TestApp.online(); // the device is online

    // a news source added in Settings with the server's feed URL
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
        .findFragmentById(R.id.settings_container);
    // Takes the first top-level preference that names a fragment, which is the entry that opens
    // the sources screen. If no entry names one, getPreference runs past the end and throws.
    Preference sources = null;
    for (int i = 0; sources == null; i++) {
      Preference p = main.getPreferenceScreen().getPreference(i);
      if (p.getFragment() != null) sources = p;
    }
    sources.performClick();
    settle(20);
    // The click swaps a new fragment into the same container, so the second lookup by id finds the
    // sources screen once the looper has settled.
    PreferenceFragmentCompat sourcesFragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
        .findFragmentById(R.id.settings_container);
    EditTextPreference add = sourcesFragment.findPreference("add_source");
    // Passes the feed URL straight to the preference's change listener, as an entry in its dialog
    // would, without opening the dialog.
    add.callChangeListener(base + "feed.xml");
    settle(30);
    // Settings is torn down before the home screen opens.
    settings.pause().stop().destroy();

    NavigationHomeActivity home = Robolectric.buildActivity(NavigationHomeActivity.class).setup().get();
    File out = new File(System.getProperty("buildDir", "target"), "screenshots");
    out.mkdirs();
    String[] names = {"news", "videos", "chat"};
    for (int page = 0; page < 3; page++) {
      // Passing false switches pages at once, without a smooth scroll.
      home.pager.setCurrentItem(page, false);
      settle(30);
      View root = home.getWindow().getDecorView();
      // The bitmap takes the decor view's laid-out size under the w411dp-h800dp configuration.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // This gives 1-news.png, 2-videos.png and 3-chat.png.
      try (FileOutputStream png = new FileOutputStream(new File(out, (page + 1) + "-" + names[page] + ".png"))) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
      }
    }
    System.out.println("Screenshots written to " + out.getAbsolutePath());
    server.stop(0);
  }

  /** Lets the app's background work and the main looper settle. */
  private static void settle(int rounds) throws InterruptedException {
    // Each round idles the main looper, then sleeps 100 ms so worker threads make progress;
    // settle(30) waits about 3 s of real time.
    for (int i = 0; i < rounds; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    // A last idle runs whatever was posted during the final sleep.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void makeData(File data, String base) throws Exception {
    // This makes image0 to image3; image3 is the channel logo and icon, and image0 to image2 serve
    // as enclosures, thumbnails and avatars.
    String[] colours = {"#c62828", "#1565c0", "#2e7d32", "#f9a825"};
    for (int i = 0; i < colours.length; i++) {
      java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(160, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = image.getGraphics();
      g.setColor(java.awt.Color.decode(colours[i]));
      g.fillRect(0, 0, 160, 90);
      ImageIO.write(image, "png", new File(data, "image" + i + ".png"));
    }
    // Whole seconds keep the ISO times in the TSV rows free of fractions.
    Instant now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
    StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Ringside Daily</title>"
        + "<link>" + base + "</link><description>Stand-in news</description><image><url>" + base + "image3.png</url></image>");
    String[] stories = {"Title match set for Sunday", "Tag team champions retain", "New signing makes debut"};
    // Story i is dated i+1 hours before now (1, 2 and 3 h), with an escaped HTML paragraph and
    // image i as its enclosure.
    for (int i = 0; i < stories.length; i++) {
      rss.append("<item><title>").append(stories[i]).append("</title><link>").append(base).append("story").append(i)
          .append("</link><guid>").append(base).append("story").append(i).append("</guid><description>&lt;p&gt;")
          .append(stories[i]).append(".&lt;/p&gt;</description><pubDate>")
          .append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(now.minusSeconds(3600L * (i + 1))
              .atZone(java.time.ZoneOffset.UTC)))
          .append("</pubDate><enclosure url=\"").append(base).append("image").append(i)
          .append(".png\" type=\"image/png\" length=\"1\"/></item>");
    }
    Files.writeString(new File(data, "feed.xml").toPath(), rss.append("</channel></rss>").toString());
    // The channel id comes from the app's resources, so the server's channelId filter matches what
    // the app asks for.
    String channel = RuntimeEnvironment.getApplication().getString(R.string.youtube_channel_id);
    Files.writeString(new File(data, "channels.tsv").toPath(), channel + "\tRingside Channel\t" + base + "image3.png\n");
    // vid2 (10 min old) comes out ahead of vid1 (2 h old) once the server sorts newest first.
    Files.writeString(new File(data, "videos.tsv").toPath(),
        channel + "\tvid1\t" + now.minusSeconds(7200) + "\tHighlights of the week\t" + base + "image0.png\n"
        + channel + "\tvid2\t" + now.minusSeconds(600) + "\tInterview after the match\t" + base + "image1.png\n");
    String account = RuntimeEnvironment.getApplication().getString(R.string.twitter_account);
    // Tweet 101 (90 min old) has an empty media column after its text. Row 102 (2 min old) fills
    // the four trailing columns, so it is served as a retweet of status 99 by fan.
    Files.writeString(new File(data, "tweets.tsv").toPath(),
        "101\t" + account + "\tRingside\t" + base + "image2.png\t" + now.minusSeconds(5400)
        + "\tTickets on sale now https://example.com/tickets #Sunday\t\n"
        + "102\t" + account + "\tRingside\t" + base + "image2.png\t" + now.minusSeconds(120)
        + "\tWhat a night!\t\t99\tfan\tA Fan\t" + base + "image1.png\n");
  }
}
