/*
 * A function object that, by mode, returns the audio service, the fixed-volume flag, the music
 * stream's maximum or current volume, or the player's rate.
 */
package app.push

import android.content.Context
import android.media.AudioManager

class AudioVolumeSupplier(
    val owner: PlayerController,
    val mode: Int
) : () -> Any? {

    /**
     * Any mode outside 0 to 3 reads the player's rate, and yields 1f when there is no player.
     */
    override fun invoke(): Any? = when (mode) {
        0 -> owner.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        1 -> owner.sessionStore.value.isVolumeFixed
        2 -> owner.sessionStore.value.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        3 -> owner.sessionStore.value.getStreamVolume(AudioManager.STREAM_MUSIC)
        else -> owner.player?.run {
            I()
            rate
        } ?: 1f
    }
}
