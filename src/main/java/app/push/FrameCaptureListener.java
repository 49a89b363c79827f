/*
 * Receives the result of a PixelCopy request for one video frame and answers a Flutter method call
 * with either a JPEG map or null. The constructor stores the player, release token, position,
 * duration, target bitmap and size as they were when the copy was requested. onPixelCopyFinished
 * compares these with the owning PlayerController's current fields, encodes the bitmap, recycles
 * it and reports through the MethodChannel result. The controller's capturing flag is shared
 * state, and this callback clears it.
 */
package app.push;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

public final class FrameCaptureListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final PlayerController owner;
    public final d1.i0_2 target;
    public final long token;
    public final long positionMs;
    public final long durationMs;
    public final Bitmap bitmap;
    public final int width;
    public final int height;
    public final MethodChannel.Result callback;

    public FrameCaptureListener(PlayerController videoPlayer, d1.i0_2 player, long token, long positionMs, long durationMs, Bitmap bitmap, int width, int height, MethodChannel.Result callback) {
        this.owner = videoPlayer;
        this.target = player;
        this.token = token;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override // android.view.PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int result) {
        PlayerController videoPlayer = this.owner;
        // Cleared before any check can bail out, so the controller may start a new capture
        // whatever becomes of this one.
        videoPlayer.capturing = false;
        Bitmap frame = this.bitmap;
        // Stays null unless every check and the encoding succeed; a null map tells the caller
        // there is no frame.
        Map map = null;
        try {
            // the frame is only sent while the same player is still at the captured position
            if (result == 0 && videoPlayer.player == this.target && this.token == videoPlayer.releaseEpoch && videoPlayer.enabled) {
                d1.i0_2 player = (d1.i0_2) this.target;
                // Position and duration must equal the captured values exactly and no source may
                // be set. When checkVisible is on, the pending capture's source function must also
                // return true.
                if (!player.s() && !player.isPlayingNow() && player.n() == this.positionMs && player.r() == this.durationMs
                        && videoPlayer.source == null && player.t() == 3
                        && (!videoPlayer.checkVisible || (videoPlayer.pendingCapture != null && (Boolean) videoPlayer.pendingCapture.source.invoke()))) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Encodes at JPEG quality 76; if compress returns false the map stays null.
                    if (frame.compress(Bitmap.CompressFormat.JPEG, 76, stream)) {
                        byte[] bytes = stream.toByteArray();
                        // Accepts 8 to 163840 bytes; a frame of 163841 bytes or more, or one under
                        // 8, is dropped and null is sent.
                        if (bytes.length >= 8 && bytes.length < 163841) {
                            map = MapsKt.mapOf(new Pair[]{
                                    new Pair("version", 1),
                                    new Pair("encoding", "jpeg"),
                                    new Pair("bytes", bytes),
                                    new Pair("position_ms", this.positionMs),
                                    new Pair("duration_ms", this.durationMs),
                                    new Pair("width", this.width),
                                    new Pair("height", this.height)
                            });
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // a frame that fails to encode is reported as missing
        } finally {
            // The bitmap is recycled on every path, whether sent or not, since only the encoded
            // bytes leave this method.
            frame.recycle();
        }
        // Sending sits outside the first try, so an encoding failure still answers the call with
        // null. An exception thrown by the result object is caught and does not reach the
        // PixelCopy caller.
        try {
            this.callback.success(map);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }
}
