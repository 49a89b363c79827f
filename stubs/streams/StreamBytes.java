// Stand-in for kotlin.io.ByteStreamsKt.readBytes(InputStream).
package streams;

import java.io.InputStream;
import kotlin.io.ByteStreamsKt;

public final class StreamBytes {
    private StreamBytes() {
    }

    public static byte[] readBytes(InputStream stream) {
        return ByteStreamsKt.readBytes(stream);
    }
}
