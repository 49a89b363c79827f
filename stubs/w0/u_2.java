// Stand-in for media3's MediaItem.LocalConfiguration (R8 name w0.u_2); keeps the URI and MIME type.
package w0;

import android.net.Uri;

import java.util.List;

public final class u_2 {
    public final Uri a;
    /** MIME type, or null to infer it from the URI. */
    public final String b;
    public final Object drmConfiguration;
    public final List streamKeys;
    public final k5.v0_2 subtitleConfigurations;
    public final long imageDurationMs;

    public u_2(Uri a, String b, Object drmConfiguration, List streamKeys, k5.v0_2 subtitleConfigurations, long imageDurationMs) {
        this.a = a;
        this.b = b;
        this.drmConfiguration = drmConfiguration;
        this.streamKeys = streamKeys;
        this.subtitleConfigurations = subtitleConfigurations;
        this.imageDurationMs = imageDurationMs;
    }
}
