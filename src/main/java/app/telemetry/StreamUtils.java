package app.telemetry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains utility methods for working with streams.
 */
public final class StreamUtils {
    public static final int BUFFER_SIZE = IoSettings.bufferSize;

    /**
     * Read bytes from an inputStream with a provided maxbytes.
     *
     * @param stream   The stream to read from.
     * @param maxBytes The maximum number of bytes to read from the stream, or -1 for no limit.
     * @return A byte array of the data from the stream.
     * @throws IOException IOException can be thrown from the stream access.
     */
    public static byte[] readBytes(final InputStream stream, final int maxBytes) throws IOException {
        // Returns empty without reading when maxBytes is 0. -1 means no limit. When the limit is
        // hit, one extra byte has already been read from the stream and dropped; for example, a
        // limit of 3 consumes 4 bytes.
        if (maxBytes == 0) {
            return new byte[0];
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        int c;
        int counter = 0;
        // Reads one byte per call, so an unbuffered stream is hit once per byte.
        while ((c = stream.read()) != -1) {
            if (maxBytes != -1) {
                if (counter++ >= maxBytes) {
                    break;
                }
            }
            baos.write((byte) c);
        }

        return baos.toByteArray();
    }
}
