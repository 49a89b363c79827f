// Stand-in for Flutter KeyboardManager.ViewDelegate (R8-renamed); compile-only.
package app.keyboard;

public interface KeyEventTarget {
}
