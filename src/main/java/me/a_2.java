package me;

import fe.t_2;

import java.io.EOFException;

import te.d_2;

/**
 * Reads header lines from the given source until an empty line is reached.
 * The total length of all lines read is limited.
 */
public final class a_2 {

    public static final a_3 c = new a_3();

    private final d_2 a;

    // Remaining number of characters allowed for header lines
    private long b;

    public a_2(d_2 source) {
        a = source;
        b = 262144L;
    }

    public final t_2 a() throws EOFException {
        t_2.a_2 builder = new t_2.a_2();
        while (true) {
            String line = b();
            // An empty line ends the header block and is not added.
            if (line.isEmpty()) {
                return builder.d();
            }
            builder.b(line);
        }
    }

    public final String b() throws EOFException {
        // The remaining budget is passed as the limit for this line, then reduced by the length of
        // the line.
        String line = a.F(b);
        b -= (long) line.length();
        return line;
    }

    public static final class a_3 {
        private a_3() {}
    }

}
