// Stand-in for androidx.lifecycle.Observer (no AndroidX artifact); compile-only.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
