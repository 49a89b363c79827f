// Stand-in for a media3 consumer (R8-renamed); compile-only.
package media;

public interface ResultConsumer {
    void accept(Object value);
}
