// Stand-in for datatransport EventInternal (R8-renamed); compile-only.
package app.engine;

public class TransportEvent {
}
