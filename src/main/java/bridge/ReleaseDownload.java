package bridge;

import java.io.File;

/** A release download being cleaned up: the downloaded file, its directory and whether it finished. */
public final class ReleaseDownload {
    public final File file;
    public final File directory;
    public final boolean completed;

    public ReleaseDownload(File file, File directory, boolean completed) {
        this.file = file;
        this.directory = directory;
        this.completed = completed;
    }
}
