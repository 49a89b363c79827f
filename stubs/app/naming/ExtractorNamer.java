// Stand-in for a media3 extractor-name function (R8-renamed); compile-only.
package app.naming;

public class ExtractorNamer {
    public ExtractorNamer(int kind) {
    }
}
