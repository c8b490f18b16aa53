/*
 * Mutable holder for one feed entry as stored in the items table, along with its enclosures.
 */
package app.feed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FeedItem {
    //constructor
    public FeedItem() {}

    // DATA
    public long docId = -1;  //ID in the SQLite database
    /**
     * Docid of the feed this item belongs to.
     */
    public long feedId = -1;
    public URL link = null;
    public String guid = null;
    public String title = null;
    public String content = null;
    public URL image = null;
    public Date pubDate;
    public boolean read;
    public List<Enclosure> enclosures;

    {
        // Runs before the constructor body, so every instance starts unread with an empty,
        // modifiable enclosure list.
        pubDate = null;
        read = false;
        enclosures = new ArrayList<>();
    }

    @Override
    public final String toString() {
        // Requires link and pubDate to be non-null; enclosures are not printed.
        return "{" +
                "ID=" + docId +
                " feedId=" + feedId +
                " link=" + link.toString() +
                " GUID=" + guid +
                " title=" + title +
                " content=" + content +
                " image=" + image +
                " pubdate=" + pubDate.toString() +
                " read=" + read +
                '}';
    }
}
