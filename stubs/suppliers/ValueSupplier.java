// Stand-in for Firebase Provider (R8-renamed); compile-only.
package suppliers;

public interface ValueSupplier {
    Object get();
}
