/*
 * Parses an RSS 2.0 document from a URL into an ItemInfo by streaming SAX events through a private
 * Handler. parse opens the stream and gives the handler the feed object to fill. The handler
 * tracks the text of the current element, the item being built and whether it is inside the
 * channel image. It moves a finished item into feed.items at the item's closing tag. parseDate
 * turns pubDate text into a Date by trying fixed patterns in turn.
 */
package app.feed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an RSS 2.0 channel with the platform's SAX parser. Items without a link (or a guid that is
 * a URL) or without a parsable pubDate are left out, since every stored item needs both. An item
 * with neither description nor content:encoded gets an empty body.
 */
public final class RssParser {
    // RFC 822 dates, with or without the day name or seconds; Z also reads zone names such as GMT
    private static final String[] DATE_PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};

    /**
     * try-with-resources closes the stream whether parsing ends normally or throws. I/O and
     * malformed-XML errors reach the caller, and no partial feed is returned.
     */
    public ItemInfo parse(URL url) throws IOException, SAXException, ParserConfigurationException {
        ItemInfo feed = new ItemInfo();
        feed.url = url;
        try (InputStream in = url.openStream()) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new Handler(feed));
        }
        return feed;
    }

    /**
     * The first pattern that parses wins. Text without a leading day name fails the first pattern
     * and is read by the second, and text without seconds falls through to the third. Locale.US
     * keeps day and month names English whatever the device locale. A new SimpleDateFormat per
     * attempt avoids sharing that non-thread-safe class. Returns null when no pattern fits, which
     * gets the item dropped at its end tag.
     */
    static Date parseDate(String s) {
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static final class Handler extends DefaultHandler {
        final ItemInfo feed;
        /**
         * Character data can arrive in several chunks per element, so it is appended here and
         * cleared at each start tag.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * Non-null only between an item's start and end tags; it decides whether a closing tag is
         * an item field or a channel field.
         */
        FeedItem item;
        /**
         * True from the channel-level image start tag to its end tag, so the url, title and link
         * inside image are not taken as the channel's own.
         */
        boolean inChannelImage;

        Handler(ItemInfo feed) {
            this.feed = feed;
        }

        /**
         * Returns null both for null input and for text that is not a well-formed URL, so callers
         * test one value.
         */
        URL toUrl(String s) {
            try {
                return s == null ? null : new URL(s);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Starting each element with empty text keeps a parent's text out of a child's value.
            // Names are matched on qName because the default factory is not namespace aware, so
            // prefixed tags such as media:thumbnail arrive there whole.
            text.setLength(0);
            if (qName.equals("item")) {
                item = new FeedItem();
            } else if (item == null) {
                // Outside an item only image matters; once set, the flag stays true until
                // endElement clears it.
                inChannelImage |= qName.equals("image");
            } else if (qName.equals("enclosure")) {
                Enclosure enclosure = new Enclosure();
                enclosure.mime = atts.getValue("type");
                enclosure.url = toUrl(atts.getValue("url"));
                if (enclosure.mime != null && enclosure.url != null) {
                    item.enclosures.add(enclosure);
                    if (item.image == null && enclosure.mime.startsWith("image/")) item.image = enclosure.url;
                }
            } else if (item.image == null && (qName.equals("media:thumbnail") || (qName.equals("media:content")
                    && ("image".equals(atts.getValue("medium")) || String.valueOf(atts.getValue("type")).startsWith("image/"))))) {
                // The first usable image source in document order wins. String.valueOf turns a
                // missing type into "null", so the startsWith test cannot throw. If toUrl gives
                // null, the image stays unset and a later tag can still fill it.
                item.image = toUrl(atts.getValue("url"));
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String s = text.toString().trim();
            if (item != null) {
                switch (qName) {
                    case "link": item.link = toUrl(s); break;
                    case "guid": item.guid = s; break;
                    case "title": item.title = s; break;
                    // description is stored only while content is null, and content:encoded always
                    // overwrites, so the encoded body wins whichever comes first.
                    case "description": if (item.content == null) item.content = s; break;
                    case "content:encoded": item.content = s; break;
                    case "pubDate": item.pubDate = parseDate(s); break;
                    case "item":
                        // A guid becomes the link only when no link was given. A guid that is not
                        // a URL yields null, and the test below then drops the item.
                        if (item.link == null) item.link = toUrl(item.guid);
                        if (item.content == null) item.content = "";
                        if (item.link != null && item.pubDate != null) feed.items.add(item);
                        // Clearing item sends later tags back to the channel branches.
                        item = null;
                        break;
                }
            } else if (inChannelImage) {
                if (qName.equals("url")) feed.thumbnailUrl = toUrl(s);
                // The flag drops when the image element closes, so the channel's title and link
                // after it are read normally.
                inChannelImage = !qName.equals("image");
            } else if (qName.equals("link")) {
                feed.homepage = toUrl(s);
            } else if (qName.equals("title")) {
                feed.title = s;
            }
        }
    }
}
