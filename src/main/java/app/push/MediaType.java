package app.push;

/** What a site-party file chooser may pick: a video file or a subtitle file. */
public enum MediaType {
    MOVIE,
    SUBTITLE
}
