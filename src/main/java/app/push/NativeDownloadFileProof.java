/*
 * Immutable value that describes a downloaded file: its owner, its name under the owner's
 * directory, a success flag and three byte counts. NativeDownloadManager.completedFile builds one
 * and passes it to AppUtils.openVerifiedMp4. equals, hashCode and toString cover all six fields,
 * so two proofs with equal values compare equal and hash alike.
 */
package app.push;

import kotlin.jvm.internal.Intrinsics;

public final class NativeDownloadFileProof {
    public final long owner;
    public final String relativeName;
    public final boolean successful;
    public final long bytesReceived;
    public final long managerTotal;
    public final long expectedTotal;

    public NativeDownloadFileProof(long owner, String relativeName, boolean successful, long bytesReceived, long managerTotal, long expectedTotal) {
        // relativeName is the only reference field; a null value throws here, at construction.
        Intrinsics.checkNotNullParameter(relativeName, "relativeName");
        this.owner = owner;
        this.relativeName = relativeName;
        this.successful = successful;
        this.bytesReceived = bytesReceived;
        this.managerTotal = managerTotal;
        this.expectedTotal = expectedTotal;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeDownloadFileProof)) {
            return false;
        }
        NativeDownloadFileProof nativeDownloadFileProof = (NativeDownloadFileProof) obj;
        if (this.owner != nativeDownloadFileProof.owner) {
            return false;
        }
        if (!Intrinsics.areEqual(this.relativeName, nativeDownloadFileProof.relativeName)) {
            return false;
        }
        if (this.successful != nativeDownloadFileProof.successful) {
            return false;
        }
        if (this.bytesReceived != nativeDownloadFileProof.bytesReceived) {
            return false;
        }
        if (this.managerTotal != nativeDownloadFileProof.managerTotal) {
            return false;
        }
        return this.expectedTotal == nativeDownloadFileProof.expectedTotal;
    }

    public final int hashCode() {
        // Standard 31-multiplier fold over the fields in declaration order. For example, owner 1
        // gives Long.hashCode(1) = 1, times 31 = 31, and the name hash is added before the next
        // multiply.
        int ownerHash = Long.hashCode(this.owner) * 31;
        int nameHash = (ownerHash + this.relativeName.hashCode()) * 31;
        int successHash = (Boolean.hashCode(this.successful) + nameHash) * 31;
        int receivedHash = (Long.hashCode(this.bytesReceived) + successHash) * 31;
        int totalHash = (Long.hashCode(this.managerTotal) + receivedHash) * 31;
        return Long.hashCode(this.expectedTotal) + totalHash;
    }

    public final String toString() {
        // Prints every field by name, with relativeName in plain text.
        StringBuilder sb = new StringBuilder("NativeDownloadFileProof(owner=");
        sb.append(this.owner);
        sb.append(", relativeName=");
        sb.append(this.relativeName);
        sb.append(", successful=");
        sb.append(this.successful);
        sb.append(", bytesReceived=");
        sb.append(this.bytesReceived);
        sb.append(", managerTotal=");
        sb.append(this.managerTotal);
        sb.append(", expectedTotal=");
        sb.append(this.expectedTotal);
        sb.append(")");
        return sb.toString();
    }
}
