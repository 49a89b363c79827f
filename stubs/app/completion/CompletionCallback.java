// Stand-in for a Firebase completion callback (R8-renamed); compile-only.
package app.completion;

public interface CompletionCallback {
    void complete(Object value);
}
