// Stand-in for a media3 audio callback (R8-renamed); compile-only.
package media;

public interface AudioReadyCallback {
    void onReady();
}
