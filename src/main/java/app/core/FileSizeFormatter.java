/*
 * Formats a byte count as a readable size with one decimal place, in SI units (1000) or binary
 * units (1024), with an optional bit suffix instead of a byte suffix.
 */
package app.core;

public final class FileSizeFormatter {
    public static String formatBytes(long bytes, boolean useBinaryUnitPrefixes) {
        return formatBytesWithOptions(bytes, useBinaryUnitPrefixes, false);
    }

    public static String formatBytesWithOptions(long bytes, boolean useBinaryUnitPrefixes, boolean asBits) {
        long unit;
        if (useBinaryUnitPrefixes) {
            unit = 1024;
        } else {
            unit = 1000;
        }
        // Below one unit the raw count comes back with " B" and no decimal, even when asBits is
        // set; negative counts also take this branch.
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of the unit that does not exceed bytes; e.g. 1536 with binary
        // units gives exp 1, divisor 1024 and "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log((double) unit));
        double divisor = Math.pow((double) unit, (double) exp);
        StringBuilder sb = new StringBuilder();
        // exp is at least 1 here, and the largest long value gives exp 6, which indexes 'E'. SI
        // units use a lowercase 'k' for the first prefix.
        sb.append((useBinaryUnitPrefixes ? "KMGTPE" : "kMGTPE").charAt(exp - 1));
        sb.append(useBinaryUnitPrefixes ? "i" : "");
        String pre = sb.toString();
        // asBits only swaps the suffix to "b"; the number is not multiplied by 8. String.format
        // uses the default locale, so the decimal separator can be a comma.
        return asBits ? String.format("%.1f %sb", new Object[]{Double.valueOf(((double) bytes) / divisor), pre}) : String.format("%.1f %sB", new Object[]{Double.valueOf(((double) bytes) / divisor), pre});
    }
}
