// Stand-in for media3's DecoderOutputBuffer.
package decoder;

public abstract class DecoderOutputBuffer {
    public int flags;
    public long timeUs;
    public boolean shouldBeSkipped;

    public void clear() {
        flags = 0;
        timeUs = 0;
        shouldBeSkipped = false;
    }

    public abstract void release();
}
