// Stand-in for a datatransport backend (R8-renamed); compile-only.
package app.backend;

public interface TransportBackend {
    Object decorate(Object event);
}
