// Stand-in for datatransport SynchronizationGuard (R8-renamed); compile-only.
package app.store;

public interface SerialExecutor {
    Object runExclusive(Object work);
}
