/*
 * Declares two constant sets of MIME types and dotted file extensions for video and subtitles.
 */
package app.push;

import java.util.Set;
import kotlin.collections.SetsKt;

public abstract class MediaFormats {
    public static final Set videoTypes = SetsKt.setOf(new String[]{
            "video/*", "video/mp4", "video/webm", "video/x-matroska",
            "video/quicktime", ".mp4", ".m4v", ".webm", ".mkv", ".mov"});
    public static final Set subtitleTypes = SetsKt.setOf(new String[]{
            ".srt", ".vtt", "text/plain", "text/vtt", "application/x-subrip"});
}
