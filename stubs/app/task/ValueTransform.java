// Stand-in for a media3 value transformation (R8-renamed); compile-only.
package app.task;

public interface ValueTransform {
    Object apply(Object value);
}
