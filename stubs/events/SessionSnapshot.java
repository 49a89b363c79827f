// Stand-in for a media3 session snapshot (R8-renamed); compile-only.
package events;

public class SessionSnapshot {
}
