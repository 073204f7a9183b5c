package me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import okhttp3.Headers;
import okio.Buffer;

import org.junit.Test;

public class HeaderReaderTest {

    @Test
    public void readsUpToTheEmptyLine() throws IOException {
        Buffer source = new Buffer().writeUtf8("Host: example\r\nAccept: */*\r\n\r\nbody");

        Headers headers = new a_2(source).a();

        assertEquals(2, headers.size());
        assertEquals("example", headers.get("Host"));
        assertEquals("body", source.readUtf8());
    }

    @Test
    public void refusesABlockOverItsLimit() {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            big.append("X-Filler-").append(i).append(": ").append("v".repeat(1000)).append("\r\n");
        }
        Buffer source = new Buffer().writeUtf8(big.append("\r\n").toString());

        assertThrows(IOException.class, () -> new a_2(source).a());
    }
}
