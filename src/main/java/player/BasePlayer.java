/*
 * Adds playback operations on top of one untyped store field, which each constructor fills
 * differently: a v1.g0_2, an x0_2 operation, or an object chosen by a type code. The playback
 * methods cast this to i0_2 and work on its fields. They call I() first, read and replace the
 * playback info Z, raise the counter D, post a coded message through l.q, and finish by passing
 * the new info to G. matchesVisibility instead casts store to x0_2, so it only works on an
 * instance built with the operation constructor.
 */
package player;

import android.util.Log;
import android.view.View;

import b.n_2;

import c3.f0_2;
import c3.w_2;

import d1.i0_2;

import kotlin.jvm.internal.Intrinsics;

import app.task.h0_2;
import app.task.h1_2;
import app.task.j1_2;
import app.task.m0_2;
import app.task.o1_2;

import e1.g_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

import k5.g0_2;
import k5.v0_2;

import app.engine.e1_2;

import s0.x0_2;

import w0.k0_2;
import w0.o;
import w0.o0_2;
import w0.p0_2;

import util.Assertions;
import util.Util;

public abstract class BasePlayer implements k0_2 {
    public Object store;

    public BasePlayer() {
    }

    public abstract void notifyListeners(f0_2 listener);

    public abstract String getName();

    public BasePlayer(v1.g0_2 store) {
        this.store = store;
    }

    /**
     * Type 4 stores an o0_2; any other value, including zero or a negative one, stores a fresh
     * LinkedHashMap.
     */
    public BasePlayer(int type) {
        switch (type) {
            case 4:
                store = new o0_2();
                break;
            default:
                store = new LinkedHashMap<>();
                break;
        }
    }

    public BasePlayer(x0_2 operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        this.store = operation;
    }

    /**
     * Returns true only when t() reports 3, s() holds and, after I(), Z.n is 0; every other case
     * gives false.
     */
    public boolean isPlayingNow() {
        i0_2 player = (i0_2) this;
        if (player.t() == 3 && player.s()) {
            player.I();
            if (player.Z.n == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesVisibility() {
        x0_2 op = (x0_2) this.store;
        View view = op.c.P;
        // 0: no view, 2: visible, 3: gone, 4: invisible (also a visible view with zero alpha)
        int finalVisibility;
        if (view != null) {
            finalVisibility = 4;
            if (view.getAlpha() != 0.0f || view.getVisibility() != 0) {
                int visibility = view.getVisibility();
                if (visibility != 0) {
                    if (visibility != 4) {
                        if (visibility != 8) {
                            throw new IllegalArgumentException("Unknown visibility " + visibility);
                        }
                        finalVisibility = 3;
                    }
                } else {
                    finalVisibility = 2;
                }
            }
        } else {
            finalVisibility = 0;
        }
        int currentVisibility = op.a;
        // Equal codes match, and so do any two codes that are both not 2: a gone view (3) against
        // a recorded 4 matches, while a visible view (2) against 3 does not.
        return finalVisibility == currentVisibility || !(finalVisibility == 2 || currentVisibility == 2);
    }

    public void seekToPosition(long positionMs) {
        i0_2 player = (i0_2) this;
        int mediaItemIndex = player.m();
        player.I();
        // An index of -1 returns before any state is changed or counted.
        if (mediaItemIndex == -1) {
            return;
        }
        Assertions.checkArgument(mediaItemIndex >= 0);
        p0_2 timeline = player.Z.a;
        // An index at or past o() is dropped silently, but only when p() is false for the
        // timeline.
        if (!timeline.p()) {
            if (mediaItemIndex >= timeline.o()) {
                return;
            }
        }
        g_2 sessionState = player.s;
        // The i flag lets this K notification go out only while i is still false, so repeated
        // seeks send it once.
        if (!sessionState.i) {
            e1.a_2 info = sessionState.F();
            sessionState.i = true;
            sessionState.K(info, -1, new e1.c_2(2));
        }
        // D is raised before the v() check, so a seek ignored below still counts.
        player.D++;
        // While v() holds, the seek is not performed: an update copied from the current Z and
        // marked through c(1) is posted to the handler, and Z stays as it was.
        if (player.v()) {
            Log.w("ExoPlayerImpl", "seekTo ignored because an ad is playing");
            w_2 playbackInfoUpdate = new w_2(player.Z);
            playbackInfoUpdate.c(1);
            i0_2 eventHandler = player.k.j;
            eventHandler.j.c(new n_2(eventHandler, 1, playbackInfoUpdate));
            return;
        }
        j1_2 playbackInfo = player.Z;
        int playbackState = playbackInfo.e;
        // State 3, or state 4 on a timeline where p() is false, is rewritten to 2 by h(2) before
        // the new position is applied.
        if (playbackState == 3 || (playbackState == 4 && !timeline.p())) {
            playbackInfo = player.Z.h(2);
        }
        int oldMaskingWindowIndex = player.m();
        j1_2 newPlaybackInfo = player.x(playbackInfo, timeline, player.y(timeline, mediaItemIndex, positionMs));
        // The message carries microseconds, while the caller passes milliseconds.
        long positionUs = Util.msToUs(positionMs);
        player.l.q.a(3, new d1.o0_2(timeline, mediaItemIndex, positionUs)).b();
        // The masking index read before x() built the new info is passed along with a
        // discontinuity flag of true and reason 1.
        player.G(newPlaybackInfo, 0, true, 1, player.o(newPlaybackInfo), oldMaskingWindowIndex);
    }

    public void setMediaItems(w0.x mediaItems) {
        // Each item is mapped through r.d into a source before any existing state is touched.
        v0_2 authorized = g0_2.o(mediaItems);
        i0_2 player = (i0_2) this;
        player.I();
        ArrayList sources = new ArrayList();
        for (int i = 0; i < authorized.m; i++) {
            sources.add(player.r.d((w0.x) authorized.get(i)));
        }
        player.I();
        player.q(player.Z);
        player.n();
        player.D++;
        ArrayList mediaSourceHolders = player.p;
        if (!mediaSourceHolders.isEmpty()) {
            int toIndex = mediaSourceHolders.size();
            // Removing from the end backwards empties the list without shifting the remaining
            // entries on each step.
            for (int index = toIndex - 1; index >= 0; index--) {
                mediaSourceHolders.remove(index);
            }
            // Drop the removed indices from the shuffle order and shift the remaining ones down
            e1_2 shuffleOrder = player.I;
            // For example, with b = {3, 0, 4, 1, 2} and toIndex 3, the values 0, 1 and 2 are
            // skipped and 3 and 4 become {0, 1}.
            int[] shuffled = new int[shuffleOrder.b.length - toIndex];
            int skipped = 0;
            for (int i = 0; i < shuffleOrder.b.length; i++) {
                int v = shuffleOrder.b[i];
                if (v >= 0 && v < toIndex) {
                    skipped++;
                } else {
                    shuffled[i - skipped] = v >= 0 ? v - toIndex : v;
                }
            }
            // The new Random is seeded from the old generator, so later shuffles follow from its
            // state.
            player.I = new e1_2(shuffled, new Random(shuffleOrder.a.nextLong()));
        }
        ArrayList addMediaSourceHolders = new ArrayList();
        for (int i = 0; i < sources.size(); i++) {
            h1_2 holder = new h1_2((n1.a_2) sources.get(i), player.q);
            addMediaSourceHolders.add(holder);
            // Inserting at i places the new holders at the front, in the same order as the items.
            mediaSourceHolders.add(i, new h0_2(holder.b, holder.a));
        }
        player.I = player.I.a(addMediaSourceHolders.size());
        o1_2 newTimeline = new o1_2(mediaSourceHolders, player.I);
        if (!newTimeline.p() && -1 >= newTimeline.d) {
            throw new o();
        }
        int startWindowIndex = newTimeline.a(false);
        j1_2 newPlaybackInfo = player.x(player.Z, newTimeline, player.y(newTimeline, startWindowIndex, -9223372036854775807L));
        int newPlaybackInfoState = newPlaybackInfo.e;
        // Unless the start index is -1 or the state is already 1, the state becomes 2 when p() is
        // false and the index is below d, and 4 otherwise.
        if (!(startWindowIndex == -1 || newPlaybackInfoState == 1)) {
            if (!newTimeline.p() && startWindowIndex < newTimeline.d) {
                newPlaybackInfoState = 2;
            } else {
                newPlaybackInfoState = 4;
            }
        }
        j1_2 newPlaybackInfo2 = i0_2.w(newPlaybackInfo, newPlaybackInfoState);
        e1_2 newShuffleOrder = player.I;
        player.l.q.a(17, new m0_2(addMediaSourceHolders, newShuffleOrder, startWindowIndex, Util.msToUs(-9223372036854775807L))).b();
        boolean positionDiscontinuity;
        // A discontinuity is reported only when the key b.a changes and p() was false for the old
        // timeline.
        if (player.Z.b.a.equals(newPlaybackInfo2.b.a) || player.Z.a.p()) {
            positionDiscontinuity = false;
        } else {
            positionDiscontinuity = true;
        }
        player.G(newPlaybackInfo2, 0, positionDiscontinuity, 4, player.o(newPlaybackInfo2), -1);
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        i0_2 player = (i0_2) this;
        player.I();
        w0.g0_2 currentParameters = player.Z.o;
        // Only the speed is replaced; field b of the current parameters is kept.
        w0.g0_2 newPlaybackParameters = new w0.g0_2(playbackSpeed, currentParameters.b);
        player.I();
        // An unchanged speed returns early, so D is not raised and no message is sent.
        if (player.Z.o.equals(newPlaybackParameters)) {
            return;
        }
        j1_2 playbackInfo = player.Z.g(newPlaybackParameters);
        player.D++;
        player.l.q.a(4, newPlaybackParameters).b();
        player.G(playbackInfo, 0, false, 5, -9223372036854775807L, -1);
    }
}
