package app.stream2;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

/**
 * DataEmitter that reads an InputStream on its own thread and emits each chunk through the
 * AsyncServer given to it. The end callback always runs on that server via finish().
 */
public class StreamReader implements DataEmitter {
    DataCallback listener;

    AsyncServer executor;

    @Override
    public AsyncServer getServer() {
        return executor;
    }

    /**
     * Raw stream data carries no charset.
     *
     * @return always null
     */
    @Override
    public String charset() {
        return null;
    }

    @Override
    public void setDataCallback(DataCallback datacallback) {
        listener = datacallback;
    }

    InputStream input;
    int bufferSize = 0;
    ByteBufferList queue = new ByteBufferList();

    public StreamReader(AsyncServer executor, InputStream input) {
        this.executor = executor;
        this.input = input;
        // Reading begins on a new thread during construction, before any callback can be set.
        start();
    }

    @Override
    public void close() {
        // finish() posts the end callback and closes the input again on the server thread. The
        // direct close here ignores any failure.
        finish(null);
        try {
            input.close();
        } catch (Exception e) {

        }
    }

    private void start() {
        new Thread(readerTask).start();
    }

    boolean finished;
    CompletedCallback callback;

    @Override
    public boolean isPaused() {
        return finished;
    }

    @Override
    public DataCallback getDataCallback() {
        return listener;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    /**
     * Stops reading after the current chunk; isPaused reports it.
     */
    @Override
    public void pause() {
        finished = true;
    }

    /**
     * Reads on from where the stream stopped, emitting any data still queued first.
     */
    @Override
    public void resume() {
        finished = false;
        start();
    }

    @Override
    public CompletedCallback getEndCallback() {
        return callback;
    }

    /**
     * Sets the callback notified when the stream has ended or failed.
     *
     * @param completioncallback
     */
    @Override
    public void setEndCallback(CompletedCallback completioncallback) {
        callback = completioncallback;
    }

    private final AtomicBoolean ended = new AtomicBoolean(false);

    /**
     * A failure while closing the input replaces e as the error passed to the end callback. Only
     * the first call ends the stream; a later one (a close after the end, or a read failing after
     * close) does nothing.
     */
    private void finish(final Exception e) {
        if (ended.getAndSet(true)) return;
        getServer().post(new Runnable() {
            @Override
            public void run() {
                Exception error = e;
                try {
                    input.close();
                } catch (Exception e2) {
                    error = e2;
                }
                // Reads the callback once, so a concurrent setEndCallback cannot change it between
                // the null check and the call.
                CompletedCallback cb = callback;
                if (cb != null)
                    cb.onCompleted(error);
            }
        });
    }

    Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Data left over from an earlier pass is emitted first. If it is still not fully
                // consumed, this pass ends without reading more.
                if (!queue.isEmpty()) {
                    getServer().run(new Runnable() {
                        @Override
                        public void run() {
                            Util.emitAllData(StreamReader.this, queue);
                        }
                    });
                    if (!queue.isEmpty())
                        return;
                }
                do {
                    // The buffer is twice the previous read, clamped to 4096..262144. The first
                    // read uses 4096. A read of 1000 gives 4096 next, and a read of 200000 gives
                    // 262144 next.
                    int min = 1 << 12; // 4096
                    int max = 1 << 18;
                    int next = Math.min(Math.max(bufferSize, min), max);
                    ByteBuffer bb = ByteBufferList.obtain(next);
                    int read = input.read(bb.array());
                    // -1 from the stream ends it normally, with a null error.
                    if (-1 == read) {
                        finish(null);
                        return;
                    }
                    // size the next read buffer from the amount just read
                    bufferSize = read * 2;
                    ((Buffer) bb).limit(read);
                    // The limit is set to the byte count first, so only bytes actually read are
                    // queued and emitted.
                    queue.add(bb);
                    getServer().run(new Runnable() {
                        @Override
                        public void run() {
                            Util.emitAllData(StreamReader.this, queue);
                        }
                    });

                    // keep reading while all data was consumed and the emitter is not paused
                }
                while (queue.remaining() == 0 && !isPaused());
            } catch (Exception e2) {
                // Any exception while reading ends the stream with that exception as the error.
                finish(e2);
            }
        }
    };

}
