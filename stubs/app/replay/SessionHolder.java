// Stand-in for a media3 audio session holder (R8-renamed); compile-only.
package app.replay;

public class SessionHolder {
}
