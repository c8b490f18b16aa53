/*
 * Opens ItemViewActivity on one stored news story and checks what it shows and sends. Before each
 * test a feed and its single item are written into a reset database. The item's docid is the
 * intent extra that open() passes. The tests cover title, source, date and web content, the
 * read-online and share intents, and highlighting of the repository's search query in the title,
 * which follows the highlight preference.
 */
package evtaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.feed.FeedItem;
import app.feed.ItemInfo;
import app.feed.NewsFeedDbAdapter;

import java.net.URL;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ItemViewActivityTest {
  private static final String LINK = "https://www.example.com/story/1";
  private final Application app = RuntimeEnvironment.getApplication();
  private long docId;

  @Before
  public void storeStory() throws Exception {
    NewsFeedDbAdapter db = TestApp.reset();
    // Called before any test touches NewsFeedRepository.instance.
    NewsFeedRepository.getInstance(app);

    // stored the way AddFeedTask stores a new source and its items
    ItemInfo feed = new ItemInfo();
    feed.url = new URL("https://www.example.com/rss");
    feed.homepage = new URL("https://www.example.com/");
    feed.title = "Example";
    feed.state = 1;
    // The insert's row id becomes the feed id the item is filed under.
    feed.id = db.database.insert("feeds", null, NewsFeedDbAdapter.feedValues(feed));
    FeedItem item = new FeedItem();
    item.link = new URL(LINK);
    item.guid = LINK;
    item.title = "Raw results: Smack talk";
    item.content = "<p>Body of the story</p>";
    // Calendar months count from 0, so 2 is March and the page shows Mar 5, 2024 2:30 PM.
    item.pubDate = new GregorianCalendar(2024, 2, 5, 14, 30).getTime();
    feed.items.add(item);
    db.addNewItems(feed);
    // The feed's latest item is the one just added; its docid selects the story to open.
    docId = db.getLatestItem(feed.id).docId;
  }

  private ItemViewActivity open() {
    Intent intent = new Intent(app, ItemViewActivity.class).putExtra("evtaren.app.docid", docId);
    return Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
  }

  private static String text(ItemViewActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void showsStoredStory() {
    ItemViewActivity a = open();
    assertEquals("Raw results: Smack talk", text(a, R.id.title));
    // The source line shows the homepage host without its leading www, followed by ' / '.
    assertEquals("example.com / ", text(a, R.id.feedsource));
    assertEquals("Mar 5, 2024 2:30 PM", text(a, R.id.pubdate));

    ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.webView).getLastLoadDataWithBaseURL();
    assertTrue(page.data, page.data.contains("<p>Body of the story</p>"));
    // The page head must close with a style block holding an iframe rule and a six-digit hex color
    // marked !important.
    assertTrue(page.data, page.data.matches(
        "(?s).*<head>.*<style type=\"text/css\">iframe \\{.*color:#[0-9a-f]{6} !important;}</style>\\s*</head>.*"));

    a.findViewById(R.id.readonline).performClick();
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(LINK, view.getDataString());

    shadowOf(a).clickMenuItem(R.id.action_share);
    // Sharing starts an intent whose EXTRA_INTENT carries the ACTION_SEND intent.
    Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The shared text begins with the title, a blank line and the link.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Raw results: Smack talk\n\n" + LINK));
  }

  @Test
  public void highlightsQueryInTitleOnlyWhenSettingIsOn() {
    // The query has padding spaces, yet exactly one span covers 'Smack'.
    NewsFeedRepository.instance.searchQuery = " Smack ";
    Spanned title = (Spanned) ((TextView) open().findViewById(R.id.title)).getText();
    BackgroundColorSpan[] spans = title.getSpans(0, title.length(), BackgroundColorSpan.class);
    assertEquals(1, spans.length);
    assertEquals("Smack", title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString());

    // With highlight off, the same query leaves the title unmarked.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("highlight", false).commit();
    title = (Spanned) ((TextView) open().findViewById(R.id.title)).getText();
    assertEquals(0, title.getSpans(0, title.length(), BackgroundColorSpan.class).length);
  }
}
