// Stand-in for media3 EbmlProcessor (R8-renamed); compile-only.
package app.ebml;

public interface ElementHandler {
}
