/*
 * Implements two Function1 behaviours, chosen by variant. Variant 0 sets the device music stream
 * volume from an Integer, and every other value passes a Float to the current player's E method.
 */
package app.push;

import android.media.AudioManager;
import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class VolumeListener implements Function1 {
    public final int variant;
    public final PlayerController owner;

    public VolumeListener(PlayerController owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object a0) {
        switch (variant) {
            case 0:
                // Device music stream volume.
                int volume = ((Integer) a0).intValue();
                this.owner.sessionStore.getValue().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                return Unit.INSTANCE;
            default:
                // Volume of the current player.
                float floatValue = ((Float) a0).floatValue();
                PlayerController playerController = this.owner;
                d1.i0_2 player = playerController.player;
                // When no player exists, the value is dropped and not kept for later.
                if (player != null) {
                    player.E(floatValue);
                }
                return Unit.INSTANCE;
        }
    }
}
