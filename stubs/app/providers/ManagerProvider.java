// Stand-in for a plain library holder (unknown origin; MultiTypeAdapter default target); compile-only.
package app.providers;

public class ManagerProvider {
}
