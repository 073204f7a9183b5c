/*
 * Checks that formatBytes picks its unit by the base: 1000 bytes is one kB in base 1000, but stays
 * "1000 B" in base 1024, below one KiB.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileSizeFormatterTest {

    @Test
    public void unitsAndPrefixesFollowTheBase() {
        assertEquals("999 B", FileSizeFormatter.formatBytes(999, false));
        assertEquals(String.format("%.1f kB", 1.0), FileSizeFormatter.formatBytes(1000, false));
        assertEquals(String.format("%.1f KiB", 1.0), FileSizeFormatter.formatBytes(1024, true));
        assertEquals("1000 B", FileSizeFormatter.formatBytes(1000, true));
    }
}
