// Stand-in for Guava AbstractFuture state (R8-renamed); compile-only.
package threads;

public class FutureState {
}
