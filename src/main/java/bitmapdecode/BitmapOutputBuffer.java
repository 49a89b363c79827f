/*
 * Output buffer holding the decoded Bitmap; clear drops the bitmap and resets flags, time and skip
 * state, and release hands the buffer back through its owning BitmapDecoder.
 */
package bitmapdecode;

import android.graphics.Bitmap;

import decoder.DecoderOutputBuffer;

public final class BitmapOutputBuffer extends DecoderOutputBuffer {
    public final BitmapDecoder decoder;
    public Bitmap bitmap;

    public BitmapOutputBuffer(BitmapDecoder bitmapDecoder) {
        this.decoder = bitmapDecoder;
    }

    @Override
    public final void clear() {
        this.bitmap = null;
        this.flags = 0;
        this.timeUs = 0;
        this.shouldBeSkipped = false;
    }

    @Override
    public final void release() {
        this.decoder.releaseOutputBuffer(this);
    }
}
