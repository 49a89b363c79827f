// Stand-in for media3 DefaultExtractorInput (R8-renamed); compile-only.
package app.extraction;

import app.datasource.DataSource;

public class ExtractionState {
    public long position;
    public int peekPosition;

    /**
     * Data source and length ignored.
     */
    public ExtractionState(DataSource dataSource, long position, long length) {
        this.position = position;
    }
}
