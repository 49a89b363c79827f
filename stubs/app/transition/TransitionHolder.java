// Stand-in for an AndroidX fragment transition holder (R8-renamed); compile-only.
package app.transition;

public class TransitionHolder {
    public Operation operation;

    public static class Operation {
        public Object controller;
    }
}
