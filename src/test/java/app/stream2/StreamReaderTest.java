/*
 * Checks that a StreamReader reports its end exactly once, with no exception, when its caller
 * closes it. TestStream covers the two cases: one read that returns -1 once let go, and one read
 * that blocks until close() and then throws as a socket does. endsAfterClose drives both cases
 * through the same steps on a real AsyncServer and collects every end callback.
 */
package app.stream2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.koushikdutta.async.AsyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StreamReaderTest {

    /** A stream that either ends once let go, or waits until it is closed and then fails, as a socket's read does. */
    private static class TestStream extends InputStream {
        /**
         * Released by endsAfterClose; only a stream built with ends set waits on it.
         */
        final CountDownLatch letGo = new CountDownLatch(1);
        /**
         * Counted down by close(), which wakes a stream that never ends so that its read throws.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        final boolean ends;

        TestStream(boolean ends) {
            this.ends = ends;
        }

        @Override
        public int read() {
            return -1;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            try {
                (ends ? letGo : closed).await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the read still ends or throws below.
                Thread.currentThread().interrupt();
            }
            if (ends) return -1;
            throw new IOException("stream closed");
        }

        @Override
        public void close() {
            closed.countDown();
        }
    }

    /** The end callbacks a reader of input makes when its caller closes it. */
    private static List<Exception> endsAfterClose(TestStream input) throws Exception {
        AsyncServer server = new AsyncServer();
        List<Exception> ends = new CopyOnWriteArrayList<>();
        StreamReader reader = new StreamReader(server, input);
        reader.setDataCallback((emitter, data) -> data.recycle());
        reader.setEndCallback(ends::add);
        // An ending stream now returns -1 at once; a non-ending one keeps blocking until close().
        input.letGo.countDown();
        // Gives the reader's thread time to reach its blocking read or its end before the close.
        Thread.sleep(300);
        reader.close();
        // Leaves time for any end callbacks that follow the close, so a second report would be
        // caught.
        Thread.sleep(500);
        server.stop();
        return ends;
    }

    @Test
    public void closingWhileReadingOrAfterTheEndReportsTheEndOnce() throws Exception {
        for (boolean ends : new boolean[]{false, true}) {
            List<Exception> callbacks = endsAfterClose(new TestStream(ends));
            assertEquals(1, callbacks.size());
            // A null exception means a plain end, not the IOException that the closed stream
            // throws.
            assertNull(callbacks.get(0));
        }
    }
}
