// Stand-in for media3's MediaItem (R8 name w0.x).
package w0;

public final class x {
    /** Media id. */
    public final String a;
    public final r_2 clippingConfiguration;
    /** Local configuration (URI, MIME type). */
    public final u_2 b;
    public final t_2 liveConfiguration;
    public final a0_2 mediaMetadata;
    public final v_2 requestMetadata;

    public x(String a, r_2 clippingConfiguration, u_2 b, t_2 liveConfiguration, a0_2 mediaMetadata, v_2 requestMetadata) {
        this.a = a;
        this.clippingConfiguration = clippingConfiguration;
        this.b = b;
        this.liveConfiguration = liveConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.requestMetadata = requestMetadata;
    }
}
