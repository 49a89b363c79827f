/*
 * A concrete BasePlayer that is built only from a v1.g0_2 store and gets two q_2 buffers per
 * instance; its listener hook does nothing and its name is null.
 */
package player;

import a1.s_2;

import c3.f0_2;

import v1.g0_2;

import z0.q_2;

public final class PlayerSession extends BasePlayer {

    public final q_2 audioBuffer = new q_2(s_2.a);
    public final q_2 videoBuffer = new q_2(4);

    public PlayerSession(g0_2 ls) {
        super(ls);
    }

    public int counter;
    public int state;
    public boolean isPrepared;
    public boolean isLoading;

    @Override
    public void notifyListeners(f0_2 listener) {
    }

    @Override
    public String getName() {
        return null;
    }
}
