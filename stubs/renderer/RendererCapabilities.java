// Stand-in for media3's RendererCapabilities (the static create only).
package renderer;

public final class RendererCapabilities {
    private RendererCapabilities() {
    }

    /** The flags combined bitwise, as media3 does. */
    public static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport, int audioOffloadSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | audioOffloadSupport;
    }
}
