// Stand-in for datatransport TransportContext (R8-renamed); compile-only.
package app.engine;

public class TransportRequest {
    public String backendName;
}
