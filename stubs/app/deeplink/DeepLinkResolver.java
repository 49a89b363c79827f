// Stand-in for a GMS Tasks callable (R8-renamed); compile-only.
package app.deeplink;

public interface DeepLinkResolver {
    Object resolve();
}
