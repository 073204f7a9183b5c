/*
 * Reads bytes straight out of a ByteBufferList, consuming them from it, and reports end of stream
 * (-1) whenever the list is empty at the moment of the call.
 */
package app.stream2;

import java.io.InputStream;

import com.koushikdutta.async.ByteBufferList;

public class QueueInputStream extends InputStream {
    ByteBufferList buffer;

    public QueueInputStream(ByteBufferList buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        if (buffer.remaining() <= 0)
            return -1;
        // Masking turns a signed byte such as -1 into 255, so data never collides with the -1 end
        // marker.
        return buffer.get() & 0x000000FF;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (this.buffer.remaining() <= 0)
            return -1;
        int toRead = Math.min(length, this.buffer.remaining());
        this.buffer.get(buffer, offset, toRead);
        return toRead;
    }

}
