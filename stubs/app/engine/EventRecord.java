// Stand-in for a media3 session event record (R8-renamed); compile-only.
package app.engine;

public class EventRecord {
}
