// Stand-in for an AndroidX fragment state holder (R8-renamed); compile-only.
package ui;

public class ScreenFragment {
    public ChildManager childManager;
    public Object savedState;

    public static class ChildManager {
        public StateKeeper stateKeeper;
    }

    public static class StateKeeper {
        public void restore(Object state) {
        }
    }
}
