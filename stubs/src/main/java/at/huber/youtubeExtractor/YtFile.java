package at.huber.youtubeExtractor;

/**
 * Stand-in (stubs/) for the YouTube extractor library, which no registry serves: one playable
 * stream of a video, keyed by its itag.
 */
public class YtFile {

    private final int itag;
    private final String url;

    public YtFile(int itag, String url) {
        this.itag = itag;
        this.url = url;
    }

    public int getItag() {
        return itag;
    }

    public String getUrl() {
        return url;
    }
}
