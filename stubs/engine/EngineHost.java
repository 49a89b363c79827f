// Stand-in for a Flutter embedding holder (R8-renamed) whose controller is updated by DispatchRunnable kind 13; compile-only.
package engine;

public class EngineHost {
    public Controller controller;

    public static class Controller {
        public void update() {}
    }
}
