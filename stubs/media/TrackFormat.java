// Stand-in for media3's Format; only the fields the app reads.
package media;

public class TrackFormat {
    /** Label, or null. */
    public String b;
    /** Language, or null. */
    public String d;
    public String sampleMimeType;
    /** -1 = unset. */
    public int tileCountHorizontal = -1;
    /** -1 = unset. */
    public int tileCountVertical = -1;
}
