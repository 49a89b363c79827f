// Stand-in for an AndroidX observer host (R8-renamed); compile-only.
package ui;

public class StateHost {
    public Iterable<Object> observers;
}
