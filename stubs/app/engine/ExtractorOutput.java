// Stand-in for a media3 extractor event sink (R8-renamed); compile-only.
package app.engine;

import events.EngineEvent;

public interface ExtractorOutput {
    void handleEvent(EngineEvent event);
}
