/*
 * Handles the asynchronous result that delivers an owned file descriptor for a download, then
 * reports the outcome through a Flutter MethodChannel.Result. invoke compares the epoch captured
 * at creation with the controller's releaseEpoch and checks checkVisible. A stale request closes
 * the descriptor and reports "player_cancelled". A null descriptor, or one whose source check
 * returns false, is closed, the controller is released and "download_unavailable" is reported.
 * Otherwise the descriptor becomes the controller's pendingCapture and playback starts from a URI
 * built from downloadId, with the player's return value passed to success.
 */
package app.push;

import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class DownloadCallback implements Function1 {
    public final long playerId;
    public final PlayerController owner;
    public final MethodChannel.Result result;
    public final long downloadId;

    public DownloadCallback(long playerId, PlayerController owner, MethodChannel.Result result, long downloadId) {
        this.playerId = playerId;
        this.owner = owner;
        this.result = result;
        this.downloadId = downloadId;
    }

    @Override
    public final Object invoke(Object a0) {
        Uri parse;
        long downloadId = this.downloadId;
        OwnedFileDescriptor ownedFileDescriptor = (OwnedFileDescriptor) a0;
        PlayerController playerController = this.owner;
        long currentEpoch = playerController.releaseEpoch;
        long playerId = this.playerId;
        MethodChannel.Result result = this.result;
        // The request is also turned away when the controller's checkVisible is false, even if the
        // epoch still matches; the descriptor is closed here so it is not left open.
        if (playerId != currentEpoch || !playerController.checkVisible) {
            // A newer playback request replaced this one.
            if (ownedFileDescriptor != null) {
                try {
                    ownedFileDescriptor.descriptor.close();
                } catch (Throwable error) {
                    // Close errors go to ResultKt.createFailure instead of being thrown, so the error
                    // result still reaches the caller.
                    ResultKt.createFailure(error);
                }
            }
            result.error("player_cancelled", "Playback replaced", null);
        } else if (ownedFileDescriptor == null || !((Boolean) ownedFileDescriptor.source.invoke()).booleanValue()) {
            if (ownedFileDescriptor != null) {
                try {
                    ownedFileDescriptor.descriptor.close();
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
            }
            // Release runs before the error is sent, so the controller is already torn down when
            // the caller sees download_unavailable.
            playerController.release();
            result.error("download_unavailable", "Owned download unavailable", null);
        } else {
            try {
                // The descriptor is stored on the controller before startPlayback is called.
                playerController.pendingCapture = ownedFileDescriptor;
                StringBuilder sb = new StringBuilder("exampleapp-owned://download/");
                sb.append(downloadId);
                parse = Uri.parse(sb.toString());
                result.success(playerController.startPlayback(parse, new ChannelDispatcher(17, ownedFileDescriptor), false));
            } catch (Exception e) {
                // Only Exception subclasses are caught here; an Error from startPlayback
                // propagates out of invoke without any result being sent.
                playerController.release();
                result.error("player_failure", "Owned playback failed", null);
            }
        }
        // The outcome is reported only through result; the Unit return value carries nothing.
        return Unit.INSTANCE;
    }
}
