// Stand-in for media3 Extractor (R8-renamed); compile-only.
package app.extraction;

import app.engine.ExtractorOutput;

public interface Extractor {
    boolean sniff(ExtractionState input) throws java.io.IOException;

    Object sniffFailures();

    void initialize(ExtractorOutput output);
}
