// Stand-in for media3's WakeLockManager / WifiLockManager / AudioBecomingNoisyManager (package d1; never spelled by the app).
package d1;

public final class Toggle {
    public boolean enabled;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
