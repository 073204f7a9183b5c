package me;

import java.io.IOException;

import okhttp3.Headers;

import okio.BufferedSource;

/**
 * Reads header lines from the given source until an empty line is reached.
 * The total length of all lines read is limited.
 */
public final class a_2 {

    public static final a_3 c = new a_3();

    private final BufferedSource a;

    // Remaining number of characters allowed for header lines
    private long b;

    public a_2(BufferedSource source) {
        a = source;
        b = 262144L;
    }

    public final Headers a() throws IOException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String line = b();
            // An empty line ends the header block and is not added.
            if (line.isEmpty()) {
                return builder.build();
            }
            builder.add(line);
        }
    }

    public final String b() throws IOException {
        // The remaining budget is passed as the limit for this line, then reduced by the length of
        // the line.
        String line = a.readUtf8LineStrict(b);
        b -= (long) line.length();
        return line;
    }

    public static final class a_3 {
        private a_3() {}
    }

}
