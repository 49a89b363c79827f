package app.push;

import java.io.File;
import java.util.Comparator;
import kotlin.Pair;

/**
 * Kind 4: queued pushes by timestamp, then key. Kind 5: cookie pairs by name. Kind 6: files by
 * last modification, newest first.
 */
public final class OrderComparator implements Comparator<Object> {
    public final int kind;

    public OrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 4: {
                QueuedPush a = (QueuedPush) first;
                QueuedPush b = (QueuedPush) second;
                int byTime = Long.compare(a.timestamp, b.timestamp);
                return byTime != 0 ? byTime : a.key().compareTo(b.key());
            }
            case 5:
                return ((String) ((Pair) first).getFirst()).compareTo((String) ((Pair) second).getFirst());
            default:
                return Long.compare(((File) second).lastModified(), ((File) first).lastModified());
        }
    }
}
