// Stand-in for a media3 audio-sink release listener (R8-renamed); compile-only.
package app.audio;

public interface AudioReleaseCallback {
}
