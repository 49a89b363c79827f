/*
 * Each callback first checks that the controller's current player is still the player this
 * listener was built for, so events from a replaced player are dropped. Cue events write joined
 * cue text to pendingLink. Play and state changes refresh the keep-screen-on setting. Size events
 * resize the Flutter texture's buffer. A failure clears the cue text, sets a fixed message as
 * source and calls I() and F(1, false) on the player. Track events increment lastState.
 */
package app.push;

import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

// Forwards events of one player to its controller while that player is still the current one.
public final class PlayerEventListener implements w0.i0_2 {
    public final PlayerController owner;
    public final d1.i0_2 player;

    public PlayerEventListener(PlayerController owner, d1.i0_2 player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public final void D(y0.c_2 cueGroup) {
        if (this.owner.player == player) {
            k5.g0_2 cues = cueGroup.a;
            ArrayList arrayList = new ArrayList();
            k5.e0_2 iterator = cues.listIterator(0);
            while (iterator.hasNext()) {
                CharSequence charSequence = ((y0.b_2) iterator.next()).a;
                // Cues with no text are skipped rather than added as empty lines.
                String text = charSequence != null ? charSequence.toString() : null;
                if (text != null) {
                    arrayList.add(text);
                }
            }
            // Only the first 8 texts are kept and joined with newlines, and the result is cut to
            // 8192 characters; for example, 10 text cues produce 8 lines.
            this.owner.pendingLink = StringsKt.take(CollectionsKt.joinToString(CollectionsKt.take(arrayList, 8), "\n", "", "", -1, "...", null), 8192);
        }
    }

    @Override
    public final void E(boolean isPlaying) {
        if (this.owner.player == player) {
            this.owner.updateKeepScreenOn();
        }
    }

    @Override
    public final void a(w0.a1_2 videoSize) {
        int height = videoSize.b;
        int width = videoSize.a;
        // A zero or negative width or height skips the resize.
        if (this.owner.player == player && width > 0 && height > 0) {
            io.flutter.embedding.engine.renderer.h_2 textureEntry = this.owner.textureEntry;
            if (textureEntry != null) {
                SurfaceTexture texture = textureEntry.b.surfaceTexture();
                // Both textureEntry and its SurfaceTexture may be null; in either case nothing
                // happens.
                if (texture != null) {
                    texture.setDefaultBufferSize(width, height);
                }
            }
        }
    }

    @Override
    public final void q(w0.f0_2 failure) {
        if (this.owner.player == player) {
            PlayerController playerController = this.owner;
            // Any cue text from the failed playback is cleared.
            playerController.pendingLink = "";
            playerController.source = "\u067e\u062e\u0634 \u0648\u06cc\u062f\u06cc\u0648 \u0642\u0637\u0639 \u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.";
            player.I();
            player.F(1, false);
            playerController.updateKeepScreenOn();
        }
    }

    @Override
    public final void r(int state) {
        if (this.owner.player == player) {
            this.owner.updateKeepScreenOn();
        }
    }

    @Override
    public final void y(w0.w0_2 tracks) {
        if (this.owner.player == player) {
            PlayerController playerController = this.owner;
            // Increments by one on each tracks event from the current player.
            playerController.lastState++;
        }
    }
}
