/*
 * Immutable chapter of a video: a name, a timestamp, a duration in milliseconds and an image URL,
 * with the duration formatted as HH:mm:ss for display.
 */
package app.stream;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class Chapter {
    private final String name;
    private final long timestamp;
    private final long durationMillis;
    private final String imageUrl;

    public Chapter(String name, long timestamp, long durationMillis, String image) {
        super();
        this.name = name;
        this.timestamp = timestamp;
        this.durationMillis = durationMillis;
        this.imageUrl = image;
    }

    /**
     * The milliseconds go into the millisecond slot of an hours-minutes-seconds-millis period, and
     * PeriodType.time() carries them upward. So 3,725,000 ms prints 01:02:05, leftover
     * milliseconds are not printed, and hours can grow past 24.
     */
    public final String getFormattedDuration() {
        Period p = (new Period(0, 0, 0, (int) this.durationMillis)).normalizedStandard(PeriodType.time());
        PeriodFormatter fmt = (new PeriodFormatterBuilder()).printZeroAlways()
                .minimumPrintedDigits(2).appendHours()
                .appendSeparator(":").printZeroAlways()
                .minimumPrintedDigits(2).appendMinutes()
                .appendSeparator(":").printZeroAlways()
                .minimumPrintedDigits(2).appendSeconds()
                .toFormatter();

        return fmt.print(p);
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getName() {
        return this.name;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

}
