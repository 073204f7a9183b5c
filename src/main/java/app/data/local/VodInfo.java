/*
 * Carries one vod_info row between VodDaoImpl and the rest of the app, and adds three views
 * derived from it. formatDuration turns the position, counted in seconds, into a clock string.
 * getLastAccessDateTime parses the stored lastAccess text into a Joda DateTime. isFinished
 * compares position with vodLength. Each of the thirteen fields has a plain getter and setter,
 * which VodDaoImpl uses when binding and reading rows.
 */
package app.data.local;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class VodInfo {
    private int id;

    private long broadcastId;

    /**
     * Counted in seconds, as formatDuration reads it through Seconds.seconds; a value of 0 makes
     * formatDuration return N/A.
     */
    private int position;

    /**
     * Kept as text in the pattern that getLastAccessDateTime parses; it becomes null after
     * clearLastAccess.
     */
    private String lastAccess;

    private String publishedDate;

    private String videoThumbnail;

    private String logoImage;

    /**
     * Compared for exact equality with position in isFinished; stored in the vod_legth column.
     */
    private int vodLength;

    private String channelName;

    private String categoryName;

    private String title;

    private int channelId;

    private String channelNameEnglish;

    // Playback position as HH:mm:ss, or "N/A" when the position is zero.
    public String formatDuration() {
        if (position != 0) {
            // Example: a position of 3725 becomes a Period holding 3725 seconds.
            // normalizedStandard turns that into 1 hour, 2 minutes and 5 seconds, which prints as
            // 01:02:05.
            Seconds s = Seconds.seconds(position);

            Period p = new Period(s);
            // printZeroAlways and minimumPrintedDigits(2) are repeated before each field so every
            // part prints with two digits, zero included; 7 seconds prints as 00:00:07.
            PeriodFormatter format = new PeriodFormatterBuilder()
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendHours()
                    .appendSeparator(":")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSeparator(":")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendSeconds()
                    .toFormatter();
            if (format != null) {
                // normalizedStandard is needed because the Period holds its whole length in the
                // seconds field; without it, 3725 would print as 00:00:3725.
                return format.print(p.normalizedStandard());
            } else {
                return "";
            }
        } else {
            return "N/A";
        }
    }

    public DateTime getLastAccessDateTime() {
        // The pattern is year-month-day, a literal T, hours:minutes:seconds.milliseconds, then a
        // numeric zone offset. Text in any other shape makes parseDateTime throw
        // IllegalArgumentException. Rows from getLastAccessedVods always have lastAccess set.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return formatter.parseDateTime(lastAccess);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public void setVodLength(int vodLength) {
        this.vodLength = vodLength;
    }

    public long getBroadcastId() {
        return broadcastId;
    }
    public String getCategoryName() {
        return categoryName;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelNameEnglish() {
        return channelNameEnglish;
    }

    public int getId() {
        return id;
    }

    public String getLastAccess() {
        return lastAccess;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public int getPosition() {
        return position;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public int getVodLength() {
        return vodLength;
    }

    // True when the playback position equals the video length.
    public boolean isFinished() {
        // Only an exact match counts: with vodLength 600, a position of 599 or 601 gives false,
        // and a new object with both fields at 0 gives true.
        return vodLength == position;
    }



    public void setBroadcastId(long broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelNameEnglish(String channelNameEnglish) {
        this.channelNameEnglish = channelNameEnglish;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastAccess(String lastAccess) {
        this.lastAccess = lastAccess;
    }

    public void setLogoImage(String logoImage) {
        this.logoImage = logoImage;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

}
