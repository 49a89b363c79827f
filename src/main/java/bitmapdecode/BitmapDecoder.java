/*
 * Decodes one compressed image per input buffer into a Bitmap held by a BitmapOutputBuffer,
 * working as a SimpleDecoder with one input and one output buffer slot. decode reads the input's
 * backing array and picks a size limit from the display size and the format's tile counts. It
 * passes both to AppUtils.decodeOrientedBitmap. On failure it returns a BitmapDecodeException
 * rather than throwing one. On success it returns null and copies the input timestamp to the
 * output.
 */
package bitmapdecode;

import android.graphics.Point;

import com.welriza.welriza_app.MainActivity;

import decoder.DecoderException;
import decoder.DecoderInputBuffer;
import decoder.DecoderOutputBuffer;
import decoder.SimpleDecoder;

import app.util.AppUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import media.ParserException;
import media.TrackFormat;

import util.Assertions;
import util.Util;

public final class BitmapDecoder extends SimpleDecoder {
    public final MainActivity activity;
    /**
     * A value of -1 makes decode derive the size limit instead of using a fixed one.
     */
    public final int maxSize = -1;

    public BitmapDecoder(MainActivity mainActivity) {
        super(new DecoderInputBuffer[1], new BitmapOutputBuffer[1]);
        this.activity = mainActivity;
    }

    @Override
    public final DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(1);
    }

    @Override
    public final DecoderOutputBuffer createOutputBuffer() {
        return new BitmapOutputBuffer(this);
    }

    @Override
    public final DecoderException createUnexpectedDecodeException(Throwable th) {
        return new BitmapDecodeException("Unexpected decode error", th);
    }

    @Override
    public final DecoderException decode(DecoderInputBuffer inputBuffer, DecoderOutputBuffer outputBuffer, boolean reset) {
        ByteBuffer byteBuffer = inputBuffer.data;
        Objects.requireNonNull(byteBuffer);
        // The backing array is passed directly with remaining() as the length, so the buffer must
        // be array-backed and start at array index zero.
        Assertions.checkState(byteBuffer.hasArray());
        Assertions.checkArgument(byteBuffer.arrayOffset() == 0);
        try {
            int targetSize = this.maxSize;
            if (targetSize == -1) {
                MainActivity mainActivity = this.activity;
                if (mainActivity != null) {
                    // Twice the display size, scaled up by the image's tile counts
                    Point screenSize = Util.getDisplaySize(mainActivity);
                    int width = screenSize.x;
                    int height = screenSize.y;
                    TrackFormat Format = inputBuffer.format;
                    if (Format != null) {
                        int w = Format.tileCountHorizontal;
                        if (w != -1) {
                            width = Format.tileCountHorizontal * width;
                        }
                        int h = Format.tileCountVertical;
                        if (h != -1) {
                            height = Format.tileCountVertical * height;
                        }
                    }
                    // Example: a 1080x2400 display with tile counts 3 and 1 gives 3240 by 2400, so
                    // the limit is 2 * 3240 - 1 = 6479; a tile count of -1 leaves that axis at
                    // display size.
                    targetSize = (Math.max(width, height) * 2) - 1;
                } else {
                    // Without an activity there is no display to measure, so a fixed limit of 4096
                    // is used.
                    targetSize = 4096;
                }
            }
            ((BitmapOutputBuffer) outputBuffer).bitmap = AppUtils.decodeOrientedBitmap(byteBuffer.array(), byteBuffer.remaining(), targetSize);
            outputBuffer.timeUs = inputBuffer.timeUs;
            return null;
        } catch (ParserException e) {
            return new BitmapDecodeException("Could not decode image data with BitmapFactory.", e);
        } catch (IOException e2) {
            return new BitmapDecodeException(e2);
        }
    }
}
