/*
 * Mutable holder for one media attachment of a feed item; both ids stay -1 until loaded from the
 * database.
 */
package app.feed;

import java.net.URL;

public final class Enclosure {
    public Enclosure() {}

    //DATA
    public long enclosureId = -1;
    public long itemId = -1;
    public String mime = null;
    public URL url = null;

    @Override
    public final String toString() {
        // Requires url to be non-null.
        return "{" +
                "ID=" + enclosureId +
                "mItemId=" + itemId +
                " mime=" + mime +
                " URL=" + url.toString() +
                '}';
    }
}
