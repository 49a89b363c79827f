// Stand-in for a Firebase Messaging auto-init listener (R8-renamed); compile-only.
package messaging;

public class AutoInitHandler {
    public AutoInit autoInit;

    public static class AutoInit {
        public Object owner;

        public boolean isEnabled() {
            return false;
        }
    }
}
