// Pigeon's deepHashCode and the app's push-inbox and push-renewal writers.
package app.util;

import app.push.InboxStore;
import app.push.QueuedPush;
import app.push.RenewalRecord;
import app.push.RenewalRequest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Values {
    private Values() {
    }

    public static int deepHashCode(Object value) {
        if (value != null && value.getClass().isArray()) {
            // deepHashCode of a one-element array is 31 + the element's deep hash.
            return Arrays.deepHashCode(new Object[]{value}) - 31;
        }
        return Objects.hashCode(value);
    }

    /**
     * Inbox writer, the inverse of InboxStore.readRecords: "1\n", then one line per record of 12
     * fields joined by '|': 1, id, fingerprint, timestamp, attempts, then each reserved value as 4
     * lowercase hex digits per char ("" when absent).
     */
    public static String writeInbox(List records) {
        StringBuilder sb = new StringBuilder("1\n");
        for (int i = 0; i < records.size(); i++) {
            QueuedPush record = (QueuedPush) records.get(i);
            if (i > 0) {
                sb.append('\n');
            }
            sb.append('1').append('|').append(record.id).append('|').append(record.fingerprint)
                    .append('|').append(record.timestamp).append('|').append(record.attempts);
            Map data = record.data;
            for (Object key : InboxStore.DEFAULT_RECORD_FIELDS) {
                sb.append('|');
                Object value = data.get(key);
                if (value != null) {
                    String text = value.toString();
                    for (int j = 0; j < text.length(); j++) {
                        String hex = Integer.toHexString(text.charAt(j));
                        for (int pad = hex.length(); pad < 4; pad++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    }
                }
            }
        }
        if (sb.length() > 131072) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return sb.toString();
    }

    /**
     * Renewal-store writer, the inverse of MultiTypeAdapter.loadRenewal: "1|binding|sequence|tokenHash\n",
     * then, when a renewal is held, generation|fingerprint|scope|issuedAt|kind|token-as-hex (2 digits a char).
     */
    public static String writeRenewal(RenewalRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append("1|").append(record.binding).append('|').append(record.epoch).append('|').append(record.tokenHash).append('\n');
        RenewalRequest renewal = record.renewal;
        if (renewal != null) {
            sb.append(renewal.generation).append('|').append(renewal.fingerprint).append('|')
                    .append(renewal.scope).append('|').append(renewal.issuedAt).append('|')
                    .append(renewal.kind).append('|');
            String token = renewal.token;
            for (int i = 0; i < token.length(); i++) {
                char c = token.charAt(i);
                sb.append(Character.forDigit((c >> 4) & 0xF, 16)).append(Character.forDigit(c & 0xF, 16));
            }
        }
        if (sb.length() > 16384) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return sb.toString();
    }
}
