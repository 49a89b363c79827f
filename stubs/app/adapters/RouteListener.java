// Stand-in for a route listener (unknown origin); compile-only.
package app.adapters;

public interface RouteListener {
    void onRoute(Object route);
}
