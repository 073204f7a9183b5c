package at.huber.youtubeExtractor;

/**
 * Stand-in (stubs/) for the YouTube extractor library: the id and details of an extracted video.
 */
public class VideoMeta {

    private final String videoId;
    private final String title;
    private final String author;
    private final long lengthSeconds;

    public VideoMeta(String videoId, String title, String author, long lengthSeconds) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.lengthSeconds = lengthSeconds;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public long getVideoLength() {
        return lengthSeconds;
    }
}
