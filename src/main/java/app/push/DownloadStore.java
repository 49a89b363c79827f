/*
 * Keeps the app's download records and its offline owner in one encrypted preferences file,
 * rereading or rewriting the stored JSON on every call, with no cache between calls. readRecords
 * and writeRecords use the same field names, so a written list reads back as the same records.
 * findIdByNonce returns the stored owner only when the stored session equals the one SessionTokens
 * derives from the given nonce. Any JSONException, including a missing required field, surfaces as
 * IllegalArgumentException.
 */
package app.push;

import android.content.Context;

import app.prefs.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.SetsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionTokens;

/**
 * The download store: the record list under "downloads" (a JSON array of at most 64 records) and
 * the offline owner under "offlineOwner" ({owner, session}), in one encrypted preferences file.
 */
public final class DownloadStore {
    public final EncryptedPrefs prefs;

    public DownloadStore(Context context) {
        this.prefs = new EncryptedPrefs(context, "encrypted_native_downloads", "welriza.native-downloads.v1", SetsKt.setOf(new String[]{"downloads", "offlineOwner"}), 131072);
    }

    /**
     * Reads every stored record. More than 64 entries, or any entry that fails isValid, throws
     * IllegalArgumentException; nothing stored gives an empty list.
     */
    public final List<NativeDownloadRecord> readRecords() {
        try {
            String saved = this.prefs.read("downloads");
            ArrayList<NativeDownloadRecord> records = new ArrayList<>();
            if (saved == null) {
                return records;
            }
            JSONArray stored = new JSONArray(saved);
            // The size limit is checked before any entry is parsed, so a list of 65 entries is
            // rejected whole rather than cut to 64.
            if (stored.length() > 64) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            for (int index = 0; index < stored.length(); index++) {
                JSONObject item = stored.getJSONObject(index);
                // Every field except sourceVariant and transport is required, and a missing one
                // makes getLong or getString throw. For example, an entry without "label" fails
                // the whole read.
                NativeDownloadRecord record = new NativeDownloadRecord(
                        item.getLong("owner"),
                        item.getLong("id"),
                        item.getLong("downloadId"),
                        item.getLong("contentId"),
                        item.getString("file"),
                        item.getString("title"),
                        item.getString("label"),
                        item.getLong("created"),
                        item.getLong("expectedTotal"),
                        optionalString(item, "sourceVariant"),
                        optionalString(item, "transport"));
                // A single invalid entry fails the whole read, so callers never get a partial
                // list.
                if (!record.isValid()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                records.add(record);
            }
            return records;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Replaces the stored list with records, in the same field layout readRecords reads.
     */
    public final void writeRecords(List<NativeDownloadRecord> records) {
        try {
            JSONArray stored = new JSONArray();
            for (NativeDownloadRecord record : records) {
                JSONObject item = new JSONObject();
                item.put("owner", record.owner);
                item.put("id", record.id);
                item.put("downloadId", record.downloadId);
                item.put("contentId", record.contentId);
                item.put("file", record.relativeName);
                item.put("title", record.title);
                item.put("label", record.label);
                item.put("created", record.createdAt);
                item.put("expectedTotal", record.expectedTotal);
                // A null is written as an explicit JSON null rather than left out; optionalString
                // reads both forms back as null, so the value round-trips.
                item.put("sourceVariant", record.sourceVariant == null ? JSONObject.NULL : record.sourceVariant);
                item.put("transport", record.transport == null ? JSONObject.NULL : record.transport);
                stored.put(item);
            }
            // The whole array replaces the previous value, so the caller must pass every record it
            // wants to keep.
            this.prefs.write("downloads", stored.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The stored offline owner, when its session is the one derived from nonce; otherwise null.
     */
    public final Long findIdByNonce(String nonce) {
        try {
            if (nonce == null) {
                return null;
            }
            String saved = this.prefs.read("offlineOwner");
            // An empty stored value counts the same as no offline owner.
            if (saved == null || saved.isEmpty()) {
                return null;
            }
            JSONObject offlineOwner = new JSONObject(saved);
            // A different session gives null without error, but a stored object missing "session"
            // or "owner" throws.
            if (!SessionTokens.fromNonce(nonce).equals(offlineOwner.getString("session"))) {
                return null;
            }
            return offlineOwner.getLong("owner");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * An absent key and an explicit JSON null both give null, matching what writeRecords stores
     * for a null field.
     */
    private static String optionalString(JSONObject json, String name) throws JSONException {
        if (!json.has(name) || json.isNull(name)) {
            return null;
        }
        return json.getString(name);
    }
}
