package signature;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide cache key part that changes once a day: images loaded with it are fetched again on the
 * next day of the year.
 */
public final class DayOfYearSignature implements Key {

    private final int dayOfYear;

    public DayOfYearSignature(int dayOfYear) {
        this.dayOfYear = dayOfYear;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(4).putInt(dayOfYear).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DayOfYearSignature && ((DayOfYearSignature) o).dayOfYear == dayOfYear;
    }

    @Override
    public int hashCode() {
        return dayOfYear;
    }
}
