/*
 * Pairs a ParcelFileDescriptor with a ConditionTask; DownloadCallback invokes the task as a
 * Boolean check.
 */
package app.push;

import android.os.ParcelFileDescriptor;

public final class OwnedFileDescriptor {
    public final ParcelFileDescriptor descriptor;
    public final ConditionTask source;

    public OwnedFileDescriptor(ParcelFileDescriptor descriptor, ConditionTask source) {
        this.descriptor = descriptor;
        this.source = source;
    }
}
