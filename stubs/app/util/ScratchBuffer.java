// Stand-in for androidx.media3.common.util.ParsableByteArray (constructor only).
package app.util;

public final class ScratchBuffer {
    public final byte[] data;

    public ScratchBuffer(int limit) {
        this.data = new byte[limit];
    }
}
