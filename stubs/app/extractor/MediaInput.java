// Stand-in for media3 ExtractorInput (R8-renamed); compile-only.
package app.extractor;

public interface MediaInput {
    void skipFully(int length);

    void readFully(byte[] target, int offset, int length);
}
