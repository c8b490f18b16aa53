package app.feed;

import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

/** One stored tweet; a negative docId marks an ad row of the list. */
public final class Tweet {
	public long docId;
	public long tweetId;
	public String userId;
	public String name;
	public String screenName;
	public String avatarUrl;
	public Date createdAt;
	public String text;
	public boolean isRetweet;
	public Tweet originalTweet;
	public HashtagEntity[] hashtagEntities;
	public MediaEntity[] mediaEntities;
	public URLEntity[] urlEntities;

	public Tweet() {
	}

	public Tweet(long docId) {
		this.docId = docId;
	}
}
