// Stand-in for a media3 extractor event (R8-renamed); compile-only.
package events;

public class EngineEvent {
}
