/*
 * Takes the result of adding a feed, casts it to ItemInfo (other types throw), stores it in
 * repository.addedFeed, then reloads the feed cursor.
 */
package evtaren.app;

import app.feed.ItemInfo;

public final class SourceAddedCallback implements EvtaRenApplication.ResultCallback {

    public final NewsFeedRepository repository;

    public SourceAddedCallback(NewsFeedRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onResult(Object result) {
        ItemInfo item = (ItemInfo) result;
        repository.addedFeed.setValue(item);
        repository.loadFeedCursor();
    }
}
