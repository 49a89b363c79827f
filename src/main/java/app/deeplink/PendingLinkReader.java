package app.deeplink;

import android.text.TextUtils;

import prefs.PersistedQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

/** Reads the entry at the head of the store's queue without removing it. */
public final class PendingLinkReader {
    public static WeakReference cachedInstance;
    public PersistedQueue store;

    /** Returns the head entry split on '!' into two parts, or null if it is missing or malformed. */
    public final synchronized PendingLink peekLink() {
        PersistedQueue store = this.store;
        String head;
        // Reads the head under the deque's own lock. peek leaves the entry queued and gives null
        // when the queue is empty.
        synchronized ((ArrayDeque) store.items) {
            head = (String) ((ArrayDeque) store.items).peek();
        }
        Pattern pattern = PendingLink.PATTERN;
        boolean empty = TextUtils.isEmpty(head);
        PendingLink link = null;
        if (!empty) {
            // A limit of -1 keeps trailing empty parts, so "a!" gives two parts and a link, while
            // "a!b!c" gives three parts and null.
            String[] parts = head.split("!", -1);
            if (parts.length == 2) {
                link = new PendingLink(parts[0], parts[1]);
            }
        }
        return link;
    }
}
