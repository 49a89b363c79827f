// Stand-in for an AndroidX fragment transition controller (R8-renamed); compile-only.
package app.transition;

public interface TransitionRunner {
    void complete(Object holder);
}
