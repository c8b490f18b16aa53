/*
 * Parses a hand-written RSS file from a temporary folder through its file URL. It checks the
 * channel fields and which of six items are kept. The items cover content:encoded against
 * description, a guid used as link, images from media:thumbnail and from an image enclosure, each
 * date pattern, and both ways an item is dropped.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RssParserTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsChannelAndItemFieldsDropsItemsWithoutLinkOrDateAndGivesBareItemsAnEmptyBody() throws Exception {
		File file = folder.newFile("feed.rss");
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<channel><title>Loop News</title><link>http://news.test/</link>"
				+ "<image><url>http://news.test/logo.png</url><title>Logo</title><link>http://news.test/logo</link></image>"
				+ "<item><title>First</title><link>http://news.test/1</link><guid isPermaLink=\"false\">g-1</guid>"
				+ "<description>Short</description><content:encoded><![CDATA[<p>Long</p>]]></content:encoded>"
				+ "<media:thumbnail url=\"http://news.test/1.jpg\"/><enclosure url=\"http://news.test/1.mp3\" length=\"1\" type=\"audio/mpeg\"/>"
				+ "<pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate></item>"
				+ "<item><content:encoded>Full</content:encoded><description>Summary</description><title>Second</title>"
				+ "<guid>http://news.test/2</guid><enclosure url=\"http://news.test/2.jpg\" length=\"1\" type=\"image/jpeg\"/>"
				+ "<pubDate>2 Dec 2026 12:30:00 +0200</pubDate></item>"
				+ "<item><title>No date</title><link>http://news.test/3</link><pubDate>soon</pubDate></item>"
				+ "<item><title>No link</title><guid>g-4</guid><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate></item>"
				+ "<item><title>Third</title><link>http://news.test/5</link><description> Only </description>"
				+ "<pubDate>Wed, 02 Dec 2026 08:00 -0500</pubDate></item>"
				+ "<item><title>Bare</title><link>http://news.test/6</link><pubDate>Wed, 02 Dec 2026 09:00:00 GMT</pubDate></item>"
				+ "</channel></rss>");
		// A file URL lets parse read through url.openStream without a server.
		URL url = file.toURI().toURL();
		ItemInfo feed = new RssParser().parse(url);

		assertEquals(url, feed.url);
		// The title and link inside image must not overwrite the channel's own.
		assertEquals("Loop News", feed.title);
		assertEquals(new URL("http://news.test/"), feed.homepage);
		assertEquals(new URL("http://news.test/logo.png"), feed.thumbnailUrl);
		// Six items are written. "No date" has an unparsable pubDate and "No link" a guid that is
		// not a URL, so both are dropped.
		assertEquals(4, feed.items.size());

		FeedItem first = feed.items.get(0);
		// content:encoded wins over the earlier description. The guid stays plain text because the
		// item has a link.
		assertEquals("First|http://news.test/1|g-1|<p>Long</p>|http://news.test/1.jpg",
				first.title + "|" + first.link + "|" + first.guid + "|" + first.content + "|" + first.image);
		assertEquals(Instant.parse("2026-12-01T10:00:00Z").toEpochMilli(), first.pubDate.getTime());
		assertEquals(1, first.enclosures.size());
		assertEquals("audio/mpeg http://news.test/1.mp3", first.enclosures.get(0).mime + " " + first.enclosures.get(0).url);

		FeedItem second = feed.items.get(1);
		// With no link, the URL-shaped guid becomes the link, and the image/jpeg enclosure
		// supplies the image.
		assertEquals("Second|http://news.test/2|Full|http://news.test/2.jpg",
				second.title + "|" + second.link + "|" + second.content + "|" + second.image);
		// With no day name, the second pattern reads this date; 12:30 at +0200 is 10:30 UTC.
		assertEquals(Instant.parse("2026-12-02T10:30:00Z").toEpochMilli(), second.pubDate.getTime());

		FeedItem third = feed.items.get(2);
		assertEquals("Third|Only", third.title + "|" + third.content);
		assertNull(third.image);
		// Without seconds only the third pattern fits; 08:00 at -0500 is 13:00 UTC.
		assertEquals(Instant.parse("2026-12-02T13:00:00Z").toEpochMilli(), third.pubDate.getTime());
		// An item with neither body tag gets an empty body.
		assertEquals("Bare|", feed.items.get(3).title + "|" + feed.items.get(3).content);
	}
}
