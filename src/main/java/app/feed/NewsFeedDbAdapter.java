/*
 * Stores feeds, their items and item enclosures in a SQLite database, and reads them back as
 * ItemInfo, FeedItem and Enclosure objects. The constructor opens the database through
 * DatabaseHelper, which builds the tables on first open and seeds feeds from an XML resource.
 * Feeds and items live in FTS4 virtual tables addressed by their implicit docid, while enclosures
 * sit in a plain table keyed by item_id. The adapter's query and update methods are synchronized,
 * so nested calls such as getFeed to getItems to getItem to getEnclosures reuse one lock.
 * addNewItems filters incoming items through itemExists and getLatestItem before insertItem writes
 * each one with its enclosures.
 */
package app.feed;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import evtaren.app.R;

public final class NewsFeedDbAdapter {
    /**
     * Opened once in the constructor and shared by every method; the adapter never closes it.
     */
    public final SQLiteDatabase database;
    public static NewsFeedDbAdapter instance;

    /**
     * getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade when the file is missing or
     * its version differs, so the first construction may create the tables and seed feeds.
     */
    public NewsFeedDbAdapter(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * Reads until read() returns 0 or -1, then closes both streams; a failed read closes the input
     * stream too. Returns an empty array for an empty stream.
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try (stream) {
            while ((n = stream.read(buffer)) > 0)
                os.write(buffer, 0, n);
        }
        byte[] content = os.toByteArray();
        os.close();
        return content;
    }

    /**
     * Builds an items row for feed id, so item.link and item.pubDate must be set. Content and
     * image are written as explicit NULL when absent, pubdate as milliseconds since the epoch and
     * read as 1 or 0. The _id column is left out here and is filled in by insertItem.
     */
    public static ContentValues itemValues(long id, FeedItem item) {
        ContentValues values = new ContentValues();
        values.put("feed_id", id);
        values.put("link", item.link.toString());
        values.put("guid", item.guid);
        values.put("title", item.title);
        if (item.content != null) {
            values.put("content", item.content);
        } else {
            values.putNull("content");
        }
        if (item.image != null) {
            values.put("image", item.image.toString());
        } else {
            values.putNull("image");
        }
        values.put("pubdate", item.pubDate.getTime());
        values.put("read", item.read ? 1 : 0);
        return values;
    }

    /**
     * Builds a feeds row for insert or update. Homepage and title are included only when
     * non-empty, and enabled only when state is not -1, so an update keeps the stored values for
     * those; type is always written, as NULL when unset.
     */
    public static ContentValues feedValues(ItemInfo feed) {
        ContentValues values = new ContentValues();

        values.put("url", feed.url.toString());
        String host = feed.url.getHost();

        if (feed.homepage != null && !feed.homepage.toString().isEmpty()) {
            values.put("homepage", feed.homepage.toString());
            host = feed.homepage.getHost();
        }

        if (feed.title != null && !feed.title.equals("")) {
            values.put("title", feed.title);
        }
        if (feed.type != null) {
            values.put("type", feed.type);
        } else {
            values.putNull("type");
        }
        if (feed.state != -1) {
            values.put("enabled", feed.state);
        }
        return values;
    }

    /**
     * Writes the item and its enclosures in one transaction, so a thrown exception rolls all of it
     * back. insert returns the new docid, or -1 on failure; the row is then updated so its _id
     * column holds the same number, and each enclosure is stored with that docid as item_id. When
     * insert gives -1, no enclosures are written and the empty transaction still commits.
     */
    public synchronized void insertItem(long id, FeedItem item) {
        List<Enclosure> enclosures = item.enclosures;
        ContentValues values = itemValues(id, item);
        database.beginTransaction();
        try {
            long insertedId = database.insert("items", null, values);
            if (insertedId != -1) {
                values.put("_id", insertedId);
                database.update("items", values,
                        "docid=?",
                        new String[]{Long.toString(insertedId)});
            }
            if (!enclosures.isEmpty() && insertedId != -1) {
                for (Enclosure enclosure : enclosures) {
                    insertEnclosure(insertedId, enclosure);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs inside insertItem's transaction when called from there; enclosure.url must be set.
     */
    public synchronized void insertEnclosure(long id, Enclosure enclosure) {
        ContentValues values = new ContentValues();
        values.put("item_id", id);
        values.put("mime", enclosure.mime);
        values.put("URL", enclosure.url.toString());
        database.insert("enclosures", null, values);
    }

    /**
     * Enclosures go first, keyed by the item's docid, then the items row with that docid.
     */
    public synchronized void deleteItem(long itemId) {
        deleteEnclosures(itemId);
        database.delete("items", "docid=?",
                new String[]{Long.toString(itemId)});
    }

    public synchronized void deleteEnclosures(long itemId) {
        database.delete("enclosures",
                "item_id=?",
                new String[]{Long.toString(itemId)});
    }

    /**
     * Updates the feeds row whose docid equals info.id; columns that feedValues leaves out keep
     * their stored values, and when no row matches, nothing changes.
     */
    public synchronized void updateFeed(ItemInfo info) {
        ContentValues values = feedValues(info);
        database.beginTransaction();
        try {
            database.update("feeds", values, "docid=?",
                    new String[]{Long.toString(info.id)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns up to 1000 docids, oldest pubdate first. The caller owns the cursor and must close
     * it.
     */
    public synchronized Cursor getOldestItemIds() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("items");
        String[] projection = {"docid"};
        return queryBuilder.query(database, projection, null, null, null, null,
                "pubdate ASC", "1000");
    }

    /**
     * Loads the enclosures of the item with docid id in insert order, by _id ascending. A stored
     * URL that fails to parse stops the loop and is logged, and the enclosures read before it are
     * returned. An item without enclosures gives an empty list.
     */
    public synchronized ArrayList<Enclosure> getEnclosures(long id) {
        ArrayList<Enclosure> enclosures = new ArrayList<>();
        Cursor cursor = null;
        try {
            String selection = "item_id=?";
            String[] selectionArgs = {Long.toString(id)};
            String sortOrder = "_id ASC";
            cursor = database.query("enclosures", null, selection,
                    selectionArgs, null, null, sortOrder);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Enclosure enclosure = new Enclosure();
                enclosure.enclosureId = cursor.getLong(cursor
                        .getColumnIndexOrThrow("_id"));
                enclosure.itemId = cursor.getLong(cursor
                        .getColumnIndexOrThrow("item_id"));
                enclosure.mime = cursor.getString(cursor
                        .getColumnIndexOrThrow("mime"));
                enclosure.url = new URL(cursor
                        .getString(cursor.getColumnIndexOrThrow("URL")));
                enclosures.add(enclosure);
                cursor.moveToNext();
            }
        } catch (MalformedURLException e) {
            Log.e("NewsFeedDbAdapter", "..." + e);
        }
        cursor.close();
        return enclosures;
    }

    /**
     * feed_id MATCH ? is a full-text match on the FTS4 column, so the feed id is compared as a
     * token rather than as a number. The newest item by pubdate is picked with LIMIT 1 and then
     * loaded in full by getItem; null comes back when the feed has no items.
     */
    public synchronized FeedItem getLatestItem(long feedId) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("items");
        String[] projection = {"docid"};
        String selection = "feed_id MATCH ?";
        String[] selectionArgs = {Long.toString(feedId)};
        String sortOrder = "pubdate DESC";
        Cursor cursor =
                queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder, "1");
        FeedItem item;
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("docid"));
            item = getItem(id);
        } else {
            item = null;
        }
        cursor.close();
        return item;
    }

    /**
     * Loads one item by docid, since in FTS4 rowid and docid name the same value. A missing row
     * becomes an exception that is logged, and null is returned. An exception raised after the
     * item object exists, such as a stored URL that fails to parse, is also logged and returns the
     * item only partly filled.
     */
    public synchronized FeedItem getItem(long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("items");
        // Given as a single projection entry, this expands to the docid followed by every declared
        // column.
        String[] projection = {"docid, *"};
        String selection = "rowid = ?";
        String[] selectionArgs = {Long.toString(id)};
        Cursor cursor = null;
        FeedItem item = null;
        try {
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                item = new FeedItem();
            } else {
                throw new Exception("...");
            }
            while (!cursor.isAfterLast()) {
                item.docId = cursor.getLong(cursor
                        .getColumnIndexOrThrow("docid"));
                item.feedId = cursor.getLong(cursor
                        .getColumnIndexOrThrow("feed_id"));
                item.link = new URL(cursor
                        .getString(cursor.getColumnIndexOrThrow("link")));
                item.guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
                item.title = cursor
                        .getString(cursor.getColumnIndexOrThrow("title"));
                // NULL content or image leaves the FeedItem fields at their null defaults.
                if (!cursor
                        .isNull(cursor.getColumnIndexOrThrow("content"))) {
                    item.content = cursor.getString(cursor
                            .getColumnIndexOrThrow("content"));
                }
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("image"))) {
                    item.image = new URL(cursor.getString(cursor
                            .getColumnIndexOrThrow("image")));
                }
                item.pubDate = new Date(cursor.getLong(cursor
                        .getColumnIndexOrThrow("pubdate")));
                if (cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1) {
                    item.read = true;
                } else {
                    item.read = false;
                }
                // The requested id equals this row's docid, which is the item_id the enclosures
                // were stored under.
                item.enclosures = getEnclosures(id);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("NewsFeedDbAdapter", "...", e);
        }
        if (cursor != null)
            cursor.close();
        return item;
    }

    /**
     * True if any stored item has the same title or the same link. Both are compared whole, so a
     * title or link that is only part of a stored one does not count.
     */
    public synchronized boolean itemExists(FeedItem item) {
        // Starts as true, so a failed query reports the item as existing and addNewItems skips it.
        boolean exists = true;
        Cursor cursor = null;
        // String.valueOf turns a null title into the text "null", which is then matched like any
        // other title; item.link must be non-null.
        String title = String.valueOf(item.title);
        String link = item.link.toString();
        // There is no feed filter, so a match in any feed counts. UNION removes duplicate docids,
        // and only whether any row comes back matters.
        String query =
                "SELECT docid FROM items"
                        + " WHERE title = ?" + " UNION" + " SELECT "
                        + "docid FROM items"
                        + " WHERE link = ?";
        String[] selectionArgs = {title, link};
        try {
            cursor = database.rawQuery(query, selectionArgs);
            exists = cursor.moveToFirst();
        } catch (SQLException e) {
            Log.e("NewsFeedDbAdapter", "Uh-oh...", e);
        }
        if (cursor != null)
            cursor.close();
        return exists;
    }

    /**
     * Collects every item of feed id in docid order, each loaded by its own getItem call. An id of
     * -1 is rejected by throwing, which is logged and yields an empty list. Items that getItem
     * returns as null are left out.
     */
    public synchronized ArrayList<FeedItem> getItems(long id) {
        ArrayList<FeedItem> items = new ArrayList<>();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("items");
        String[] projection = {"docid"};
        Cursor cursor = null;
        try {
            if (id != -1) {
                String selection = "feed_id MATCH ?";
                String[] selectionArgs = {Long.toString(id)};
                String sortOrder = "docid ASC";
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            } else {
                throw new Exception("...");
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long docid = cursor.getLong(cursor
                        .getColumnIndexOrThrow("docid"));
                FeedItem item = getItem(docid);
                if (item != null) {
                    items.add(item);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("NewsFeedDbAdapter", "Uh-oh...", e);
        }
        if (cursor != null)
            cursor.close();
        return items;
    }

    /**
     * Inserts each incoming item that matches no stored title or link and is strictly newer than
     * the feed's newest stored item. For example, if the newest stored pubdate is 10:00, an unseen
     * item from 09:00 is skipped and one from 11:00 is inserted. A feed with no stored items
     * accepts every unseen item. The threshold is read once before the loop, so items inserted
     * here do not raise it. A null items list does nothing.
     */
    public synchronized void addNewItems(ItemInfo feed) {
        long feedId = feed.id;
        List<FeedItem> items = feed.items;
        if (items != null) {
            FeedItem latestItem = getLatestItem(feedId);
            Iterator<FeedItem> iterator = items.listIterator();
            while (iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (!itemExists(item)) {
                    if ((latestItem == null) || item.pubDate.after(latestItem.pubDate)) {
                        insertItem(feedId, item);
                    }
                }
            }
        }
    }

    /**
     * Loads one feed row by docid together with all of its items; the type column is not read. A
     * missing row is logged and returns null. A stored homepage or URL that cannot be parsed is
     * logged, and the feed is returned without the fields that follow it.
     */
    public synchronized ItemInfo getFeed(long id) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("feeds");
        String[] projection = {"docid",
                "url", "homepage",
                "title", "icon",
                "enabled"};
        String selection = "rowid = ?";
        String[] selectionArgs = {Long.toString(id)};
        Cursor cursor = null;
        ItemInfo feed = null;
        try {
            cursor = queryBuilder.query(database, projection, selection, selectionArgs,
                    null, null, null);
            if (cursor.moveToFirst()) {
                feed = new ItemInfo();
            } else {
                throw new Exception("...");
            }
            while (!cursor.isAfterLast()) {
                feed.id = cursor.getLong(cursor
                        .getColumnIndexOrThrow("docid"));
                feed.url = new URL(cursor.getString(cursor
                        .getColumnIndexOrThrow("url")));
                feed.homepage = new URL(cursor.getString(cursor
                        .getColumnIndexOrThrow("homepage")));
                feed.title = cursor.getString(cursor
                        .getColumnIndexOrThrow("title"));
                // The icon bytes that fetchFavicon stored.
                feed.data = cursor.getBlob(cursor
                        .getColumnIndexOrThrow("icon"));
                feed.state = cursor.getInt(cursor
                        .getColumnIndexOrThrow("enabled"));
                feed.items = getItems(id);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("NewsFeedDbAdapter", "Uh-oh...", e);
        }
        if (cursor != null)
            cursor.close();
        return feed;
    }

    /**
     * Tries sources in order until one yields non-empty bytes: feed.thumbnailUrl, then
     * /favicon.ico on the host of url (replaced by feed.homepage when that is set), then
     * /favicon.ico on the host of feed.url, then the DuckDuckGo and Google icon services.
     * Non-empty bytes are saved as the feed's icon and returned; otherwise nothing is stored, and
     * null or an empty array comes back. All network reads happen while the adapter's lock is
     * held, so other synchronized calls wait for them.
     */
    public synchronized byte[] fetchFavicon(ItemInfo feed, URL url) {
        ContentValues values = new ContentValues();
        byte[] data = null;

        // Stays true until some source has been read. Each later step runs when it is true or the
        // bytes are empty, and checking it first keeps data.length from being read while data is
        // still null.
        boolean withError = false;
        URL iconUrl = feed.thumbnailUrl;
        String host;

        if (feed.homepage != null) {
            url = feed.homepage;
        }

        if (iconUrl != null) {
            try {
                data = readStream(iconUrl.openStream());
            } catch (IOException e) {
                withError = true;
            }
        } else {
            withError = true;
        }

        // try getting it from the given url
        if ((withError || data.length == 0) && url != null) {
            try {
                iconUrl = new URL(url.getProtocol() + "://" + url.getHost() + "/favicon.ico");
                data = readStream(iconUrl.openStream());
                withError= false;
            } catch (MalformedURLException e) {
                Log.e("NewsFeedDbAdapter", "...");
            } catch (IOException e) {
                Log.i("NewsFeedDbAdapter", "...");
            }
        }

        //try getting it from the feed url host
        if(withError || data.length==0){
            iconUrl = feed.url;
            try{
                iconUrl = new URL(iconUrl.getProtocol()+"://"+iconUrl.getHost()+"/favicon.ico");
                data = readStream(iconUrl.openStream());
                withError =false;
            }catch (MalformedURLException e){
                Log.e("NewsFeedDbAdapter", "Feed's URL based FavIconURL is malformed...", e);
            }catch (IOException e){
                Log.i("NewsFeedDbAdapter", "Feed with ID "+feed.id+" could not find a favicon, so trying api services instead", e);
            }
        }

        // try duckduckgo's favicon API
        if(withError || data.length ==0){
            // The services get only the bare host, taken from the homepage when it is set and from
            // the feed URL otherwise.
            host = feed.homepage == null ? feed.url.getHost() : feed.homepage.getHost();
            try {
                iconUrl = new URL("https://icons.duckduckgo.com/ip3/"+host+".ico");
                data = readStream(iconUrl.openStream());
                withError=false;
            } catch (MalformedURLException e) {
                Log.e("NewsFeedDbAdapter", "Could not create a URL for duckduckgo favicon service", e);
            } catch (IOException e) {
                Log.i("NewsFeedDbAdapter", "Could not serialize favicon from duckduckgo service, so trying googles instead", e);
            }
        }

        // try google's favicon api
        if (withError || data.length == 0) {
            host = (feed.homepage == null) ? feed.url.getHost() : feed.homepage.getHost();
            try {
                iconUrl = new URL("https://www.google.com/s2/favicons?sz=32&domain=" + host);
                data = readStream(iconUrl.openStream());
                withError = false;
            } catch (MalformedURLException e) {
                Log.e("NewsFeedDbAdapter", "...");
            } catch (IOException e) {
                Log.i("NewsFeedDbAdapter", "...");
            }
        }

        // Missing or empty bytes leave the stored icon untouched.
        if (data != null && !(data.length == 0)) {
            values.put("icon", data);
        } else {
            values = null;
        }

        if (values != null) {
            database.update("feeds", values,
                "docid=?", new String[] {
                    Long.toString(feed.id) });
        }
        return data;
    }

    // Creates the news feed database and recreates it on any version change
    public final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so that onCreate can read the feed sources XML resource.
         */
        public final Resources resources;

        public DatabaseHelper(Context context) {
            // Database file newsfeed.db at schema version 18; a different stored version runs
            // onUpgrade or onDowngrade.
            super(context, "newsfeed.db", null, 18);
            resources = context.getResources();
        }

        @Override
        public final void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            // Runs on every open, before onCreate or onUpgrade.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Treats a downgrade like an upgrade; otherwise SQLiteOpenHelper throws when the
            // stored version is higher.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the index first, then enclosures, items and feeds, and rebuilds everything.
            // All stored items, enclosures and icons are lost, and the feeds are seeded again from
            // the XML resource.
            db.execSQL("DROP INDEX IF EXISTS item_id_index;");
            db.execSQL("DROP TABLE IF EXISTS enclosures");
            db.execSQL("DROP TABLE IF EXISTS items");
            db.execSQL("DROP TABLE IF EXISTS feeds");
            onCreate(db);
        }

        /**
         * Inserts each parsed source as a feeds row, so homepage must be non-null. A failed insert
         * is logged and the remaining feeds are still inserted. The icon column is left empty for
         * fetchFavicon to fill.
         */
        public void insertFeeds(SQLiteDatabase db, ArrayList<ItemInfo> feeds) {
            for (ItemInfo feed : feeds) {
                ContentValues values = new ContentValues();
                values.put("url", feed.url.toString());
                values.put("homepage", feed.homepage.toString());
                values.put("title", feed.title);
                values.put("type", feed.type);
                values.put("enabled", feed.state);
                if (db.insert("feeds", null, values) == -1) {
                    Log.e("NewsFeedDbAdapter", "...");
                }
            }
        }

        /**
         * Collects every outline element with at least five attributes from R.xml.feedsources;
         * only the count is checked, not which attributes are there. A missing enabled attribute
         * defaults to 0. An htmlUrl or xmlUrl that fails to parse throws MalformedURLException,
         * which is an IOException, and ends the whole read, so onCreate seeds no feeds at all.
         */
        public final ArrayList<ItemInfo> readFeedSources() throws IOException, XmlPullParserException {
            ArrayList<ItemInfo> feeds = new ArrayList<>();
            XmlResourceParser xrp = resources.getXml(R.xml.feedsources);
            int type = -1;
            while (type != XmlResourceParser.END_DOCUMENT) {
                type = xrp.next();
                if (type == XmlResourceParser.START_TAG && xrp.getName().equals("outline")) {
                    if (xrp.getAttributeCount() >= 5) { // Check if all attributes are set in xml
                        ItemInfo info = new ItemInfo();
                        info.title = xrp.getAttributeValue(null, "title");
                        info.homepage = new URL(xrp.getAttributeValue(null, "htmlUrl"));
                        info.url = new URL(xrp.getAttributeValue(null, "xmlUrl"));
                        info.type = xrp.getAttributeValue(null, "type");
                        info.state = xrp.getAttributeIntValue(null, "enabled", 0);

                        feeds.add(info);
                    }
                }
            }
            xrp.close();
            return feeds;
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // SQLite type names spliced into the CREATE statements below.
            final String ICON_TYPE = " BLOB";
            final String BOOLEAN_TYPE = " INTEGER";

            // Feeds is an FTS4 virtual table, so each row gets an implicit docid that the adapter
            // uses as the feed id. Feeds are seeded right after this table is created, before the
            // items table exists.
            final String CREATE_FEEDS_TABLE =
                    "CREATE VIRTUAL TABLE IF NOT EXISTS feeds USING fts4 ("
                            + "title TEXT NOT NULL," + "url"
                            + " TEXT NOT NULL," + "homepage" + " TEXT,"
                            + "type" + " TEXT," + "icon"
                            + ICON_TYPE + "," + "enabled" + BOOLEAN_TYPE
                            + " NOT NULL" + ");";
            db.execSQL(CREATE_FEEDS_TABLE);

            // create sources from file
            try {
                insertFeeds(db, readFeedSources());
            } catch (XmlPullParserException | IOException e) {
                Log.e("NewsFeedDbAdapter", "...", e);
            }

            // Items is also FTS4. Its _id column mirrors the docid once insertItem has filled it,
            // and feed_id holds the owning feed's docid.
            final String CREATE_ITEMS_TABLE =
                    "CREATE VIRTUAL TABLE IF NOT EXISTS items USING fts4"
                            + " (" + "_id INTEGER NOT NULL,"
                            + "feed_id INTEGER NOT NULL,"
                            + "link TEXT NOT NULL,"
                            + "guid TEXT NOT NULL,"
                            + "title TEXT NOT NULL,"
                            + "content TEXT,"
                            + "image TEXT,"
                            + "pubdate INTEGER NOT NULL,"
                            + "read" + BOOLEAN_TYPE + " NOT NULL" + ");";
            db.execSQL(CREATE_ITEMS_TABLE);

            // An ordinary table with an autoincrement _id, where item_id holds the owning item's
            // docid. It has no IF NOT EXISTS, so it can be created only while absent, as after the
            // drops in onUpgrade.
            final String CREATE_ENCLOSURES_TABLE =
                    "CREATE TABLE enclosures ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "mime TEXT NOT NULL,"
                            + "URL TEXT NOT NULL,"
                            + "item_id INTEGER NOT NULL" + ");";
            db.execSQL(CREATE_ENCLOSURES_TABLE);

            // Serves the item_id lookups in getEnclosures and deleteEnclosures.
            final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS item_id_index"
                    + " ON enclosures (item_id);";
            db.execSQL(CREATE_INDEX);
        }
    }
}
