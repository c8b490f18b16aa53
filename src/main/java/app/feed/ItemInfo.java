/*
 * Mutable holder for one feed and its items; id and state start at -1, and the other fields stay
 * null until set.
 */
package app.feed;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ItemInfo {

    public URL url = null;
    public URL homepage = null;
    public String title = null;
    public String type = null;
    public URL thumbnailUrl = null;
    public byte[] data = null;
    public long id = -1;
    public int state = -1;
    public List<FeedItem> items = new ArrayList<>();

    @Override
    public final String toString() {
        // Omits thumbnail, data and items, and prints state under the key enabled.
        return new StringBuilder("{ID=" + id + " URL=" + url + " homepage=" + homepage + " title=" + title + " type=" + type + " enabled=" + state).append("}").toString();
    }
}
