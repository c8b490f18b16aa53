package app.feed;

/** One stored video of the channel; ad placeholder rows have a negative docId. */
public final class VideoItem {
	public long docId;
	public String videoId;
	/** publishedAt as the YouTube Data API gives it, e.g. 2026-12-01T10:00:00Z. */
	public String uploadedDate;
	public String title;
	public String thumbUrl;
	public String iconUrl;
}
