// Stand-in for media3's DecoderInputBuffer.
package decoder;

import java.nio.ByteBuffer;

import media.TrackFormat;

/**
 * Fields only; media3's also allocates data.
 */
public class DecoderInputBuffer {
    public final int bufferReplacementMode;
    public ByteBuffer data;
    public TrackFormat format;
    public long timeUs;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }
}
