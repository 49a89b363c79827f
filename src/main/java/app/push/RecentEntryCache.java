/*
 * Maps the first key of each Entry to that Entry. The constructor argument chooses the map's
 * iteration order.
 */
package app.push;

import java.util.LinkedHashMap;

import v1.Entry;

public final class RecentEntryCache {
    public final LinkedHashMap entries;

    public RecentEntryCache(int i) {
        switch (i) {
            case 1:
                // Access-ordered map.
                this.entries = new LinkedHashMap(0, 0.75f, true);
                break;
            case 2:
                // Every other value, including case 2, gives an insertion-ordered map.
                this.entries = new LinkedHashMap();
                break;
            default:
                this.entries = new LinkedHashMap();
                break;
        }
    }

    public void addEntry(Entry entry) {
        long[] keys = entry.keys;
        // An entry with an empty keys array is ignored.
        if (keys.length > 0) {
            Long firstKey = Long.valueOf(keys[0]);
            LinkedHashMap map = this.entries;
            // The first entry stored under a key wins; for example, after keys [5, 9], a later
            // entry with keys [5, 7] is dropped instead of replacing it.
            if (!map.containsKey(firstKey)) {
                map.put(Long.valueOf(entry.keys[0]), entry);
            }
        }
    }
}
