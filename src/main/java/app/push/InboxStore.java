/*
 * Keeps a bounded queue of push records as one serialized string under the "inbox" key of an
 * encrypted preferences store. Each operation reads the whole list through readRecords, changes a
 * copy, and writes the whole list back through Values.writeInbox; no state is kept between calls.
 * tryAddRecord admits new records and caps the queue at 32, upsertRecord advances the attempt
 * counter of a record already stored, and pruneExpired drops records that fail their freshness
 * check. Malformed stored text makes readRecords throw IllegalArgumentException, which reaches the
 * caller of every public method here.
 */
package app.push;

import app.binding.BindingState;
import app.prefs.EncryptedPrefs;
import app.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class InboxStore {
    public final EncryptedPrefs storage;

    /**
     * Names of the seven payload values held in fields 5 to 11 of each stored line, in that order;
     * readRecords pairs them by position into each record's data map.
     */
    public static final List DEFAULT_RECORD_FIELDS = ArraysKt.asList(new String[]{"v", "type", "notification_id", "title", "body", "target_url", "binding"});

    public InboxStore(EncryptedPrefs encryptedPrefs) {
        this.storage = encryptedPrefs;
    }

    /**
     * Bumps the stored attempt count for record only if exactly one stored record has the same key
     * and it matches record in attempts, timestamp, fingerprint and data. In every other case
     * nothing is written.
     */
    public final void upsertRecord(QueuedPush record, boolean retryable) {
        List records = readRecords();
        Iterator it = records.iterator();
        Object next = null;
        boolean found = false;
        Object obj = null;
        // Looks for a single record with a matching key. A second match breaks out before obj is
        // set, so duplicate keys leave obj null, the same as no match.
        while (true) {
            if (!it.hasNext()) {
                if (found) {
                    obj = next;
                }
                break;
            }
            Object next2 = it.next();
            if (Objects.equals(((QueuedPush) next2).key(), record.key())) {
                if (found) {
                    break;
                }
                next = next2;
                found = true;
            }
        }
        QueuedPush queuedPush = (QueuedPush) obj;
        if (queuedPush != null && queuedPush.attempts == record.attempts && queuedPush.timestamp == record.timestamp && Objects.equals(queuedPush.fingerprint, record.fingerprint) && Objects.equals(queuedPush.data, record.data)) {
            int attempts = queuedPush.attempts;
            // A count of 3 is the value tryAddRecord treats as exhausted. If retryable, attempts 0
            // becomes 1, 1 becomes 2 and 2 becomes 3; if not retryable, any count jumps straight
            // to 3.
            int nextAttempts = (!retryable || attempts >= 2) ? 3 : attempts + 1;
            QueuedPush queuedPush2 = new QueuedPush(queuedPush.id, queuedPush.fingerprint, queuedPush.timestamp, nextAttempts, queuedPush.data);
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(records, 10));
            Iterator it2 = records.iterator();
            // Rebuilds the list in its original order, with only the matching entry replaced.
            while (it2.hasNext()) {
                Object next3 = it2.next();
                if (Objects.equals(((QueuedPush) next3).key(), queuedPush.key())) {
                    next3 = queuedPush2;
                }
                arrayList.add(next3);
            }
            this.storage.write("inbox", Values.writeInbox(arrayList));
        }
    }

    /**
     * Keeps only the records whose isFresh check passes for the given binding, identity and time.
     * The store is rewritten only when at least one record was removed, so a pass with nothing
     * expired costs no write.
     */
    public final void pruneExpired(BindingState binding, NativePushIdentity nativeIdentity, long time) {
        List records = readRecords();
        ArrayList arrayList = new ArrayList();
        Iterator it = records.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((QueuedPush) next).isFresh(binding, nativeIdentity, time)) {
                arrayList.add(next);
            }
        }
        if (arrayList.size() != records.size()) {
            this.storage.write("inbox", Values.writeInbox(arrayList));
        }
    }

    /**
     * Returns whether record may be delivered or retried. It fails fast when record itself cannot
     * retry, and from then on it works only on the stored records that are still fresh.
     */
    public final boolean tryAddRecord(QueuedPush record, BindingState binding, NativePushIdentity nativeIdentity, long time) {
        if (!record.canRetry(binding, nativeIdentity, time)) {
            return false;
        }
        List records = readRecords();
        ArrayList arrayList = new ArrayList();
        for (Object obj : records) {
            if (((QueuedPush) obj).isFresh(binding, nativeIdentity, time)) {
                arrayList.add(obj);
            }
        }
        Iterator it = arrayList.iterator();
        Object next = null;
        boolean found = false;
        Object obj2 = null;
        while (true) {
            if (!it.hasNext()) {
                if (found) {
                    obj2 = next;
                }
                break;
            }
            Object next2 = it.next();
            if (Objects.equals(((QueuedPush) next2).key(), record.key())) {
                if (found) {
                    break;
                }
                next = next2;
                found = true;
            }
        }
        QueuedPush queuedPush = (QueuedPush) obj2;
        // A record already queued under this key is not added again; the answer is whether its
        // count is below 3. Nothing is written on this path, so stale records filtered out above
        // stay stored until a later write.
        if (queuedPush != null) {
            return queuedPush.attempts < 3;
        }
        // The new record is merged in and sorted with OrderComparator(4) before trimming, so which
        // entries survive the cap depends on that ordering. For example, 32 fresh records plus the
        // new one make 33, and the first one in sorted order is dropped.
        List sorted = CollectionsKt.sortedWith(CollectionsKt.plus(arrayList, record), new OrderComparator(4));
        int size = sorted.size();
        List kept;
        if (32 >= size) {
            kept = CollectionsKt.toList(sorted);
        } else {
            // Keep only the last 32 entries.
            ArrayList last = new ArrayList(32);
            // Random-access lists are copied by index; other lists are walked with a list iterator
            // starting at size minus 32. Both give the same tail.
            if (sorted instanceof RandomAccess) {
                for (int i = size - 32; i < size; i++) {
                    last.add(sorted.get(i));
                }
            } else {
                Iterator tail = sorted.listIterator(size - 32);
                while (tail.hasNext()) {
                    last.add(tail.next());
                }
            }
            kept = last;
        }
        this.storage.write("inbox", Values.writeInbox(kept));
        return true;
    }

    // Stored as a "1\n" header followed by up to 32 records of 12 fields;
    // field values are hex-encoded, four digits per character.
    public final List<QueuedPush> readRecords() {
        String serialized = this.storage.read("inbox");
        // An absent value and a bare "1\n" header both yield an empty list.
        if (serialized != null) {
            // Text longer than 131072 characters, or text without the version header, is rejected
            // before any parsing.
            if (serialized.length() > 131072 || !serialized.startsWith("1\n")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (!serialized.equals("1\n")) {
                // Each line after the header is one record; more than 32 lines is rejected.
                List lines = StringsKt.split(serialized.substring(2), new char[]{'\n'}, false, 0);
                if (lines.size() > 32) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                ArrayList parsed = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
                Iterator iterator = lines.iterator();
                while (iterator.hasNext()) {
                    List entry = StringsKt.split((String) iterator.next(), new char[]{'|'}, false, 0);
                    // Field 0 is a per-record version and must be exactly "1".
                    if (entry.size() != 12 || !Objects.equals(entry.get(0), "1")) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Pattern idPattern = Pattern.compile("^[1-9][0-9]{0,15}$");
                    // The id must be 1 to 16 digits and the timestamp 1 to 19 digits, neither with
                    // a leading zero; attempts must be one of "0" to "3". Failing any of these
                    // falls through to the throw below.
                    if (idPattern.matcher((CharSequence) entry.get(1)).matches()) {
                        Pattern timestampPattern = Pattern.compile("^[1-9][0-9]{0,18}$");
                        if (timestampPattern.matcher((CharSequence) entry.get(3)).matches() && ArraysKt.asList(new String[]{"0", "1", "2", "3"}).contains(entry.get(4))) {
                            long id = Long.parseLong((String) entry.get(1));
                            String fingerprint = (String) entry.get(2);
                            long timestamp = Long.parseLong((String) entry.get(3));
                            int attempts = Integer.parseInt((String) entry.get(4));
                            Iterable fields = DEFAULT_RECORD_FIELDS;
                            ArrayList pairs = new ArrayList(CollectionsKt.collectionSizeOrDefault(fields, 10));
                            int index = 0;
                            for (Object field : fields) {
                                int nextIndex = index + 1;
                                if (index < 0) {
                                    CollectionsKt.throwIndexOverflow();
                                    throw null;
                                }
                                String key = (String) field;
                                // The index+5 offset maps the first name, "v", to field 5 and the
                                // last, "binding", to field 11.
                                String encoded = (String) entry.get(index + 5);
                                // A value is accepted only if its length is a multiple of 4, it
                                // has at most 4096 digits (1024 decoded characters), and it uses
                                // only 0-9 and lowercase a-f. An empty value passes and decodes to
                                // an empty string.
                                boolean valid = encoded.length() <= 4096 && encoded.length() % 4 == 0;
                                if (valid && encoded.length() != 0) {
                                    int length = encoded.length();
                                    if (encoded.length() != length) {
                                        valid = false;
                                    }
                                    for (int i = 0; valid && i < encoded.length(); i++) {
                                        char ch = encoded.charAt(i);
                                        if (('a' > ch || ch >= 'g') && ('0' > ch || ch >= ':')) {
                                            valid = false;
                                        }
                                    }
                                }
                                if (!valid) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                // Each four-digit group is parsed as base-16 and cast to one char;
                                // for example, "00410062" decodes to "Ab".
                                List chunks = StringsKt.chunked(encoded, 4);
                                ArrayList chars = new ArrayList(CollectionsKt.collectionSizeOrDefault(chunks, 10));
                                for (Object chunk : chunks) {
                                    CharsKt.checkRadix(16);
                                    chars.add(Character.valueOf((char) Integer.parseInt((String) chunk, 16)));
                                }
                                String value = CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
                                pairs.add(new Pair(key, value));
                                index = nextIndex;
                            }
                            Map data = MapsKt.toMap(pairs);
                            parsed.add(new QueuedPush(id, fingerprint, timestamp, attempts, data));
                            continue;
                        }
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Two stored records with the same key make the whole inbox invalid. The
                // single-match lookups in upsertRecord and tryAddRecord rely on keys being unique.
                ArrayList keys = new ArrayList(CollectionsKt.collectionSizeOrDefault(parsed, 10));
                Iterator it = parsed.iterator();
                while (it.hasNext()) {
                    keys.add(((QueuedPush) it.next()).key());
                }
                if (CollectionsKt.toSet(keys).size() != parsed.size()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                return parsed;
            }
        }
        return CollectionsKt.emptyList();
    }
}
