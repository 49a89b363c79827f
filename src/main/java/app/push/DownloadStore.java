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
            JSONArray jSONArray = new JSONArray(saved);
            if (jSONArray.length() > 64) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            for (int index = 0; index < jSONArray.length(); index++) {
                JSONObject jSONObject = jSONArray.getJSONObject(index);
                NativeDownloadRecord record = new NativeDownloadRecord(
                        jSONObject.getLong("owner"),
                        jSONObject.getLong("id"),
                        jSONObject.getLong("downloadId"),
                        jSONObject.getLong("contentId"),
                        jSONObject.getString("file"),
                        jSONObject.getString("title"),
                        jSONObject.getString("label"),
                        jSONObject.getLong("created"),
                        jSONObject.getLong("expectedTotal"),
                        optionalString(jSONObject, "sourceVariant"),
                        optionalString(jSONObject, "transport"));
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
            JSONArray jSONArray = new JSONArray();
            for (NativeDownloadRecord record : records) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("owner", record.owner);
                jSONObject.put("id", record.id);
                jSONObject.put("downloadId", record.downloadId);
                jSONObject.put("contentId", record.contentId);
                jSONObject.put("file", record.relativeName);
                jSONObject.put("title", record.title);
                jSONObject.put("label", record.label);
                jSONObject.put("created", record.createdAt);
                jSONObject.put("expectedTotal", record.expectedTotal);
                jSONObject.put("sourceVariant", record.sourceVariant == null ? JSONObject.NULL : record.sourceVariant);
                jSONObject.put("transport", record.transport == null ? JSONObject.NULL : record.transport);
                jSONArray.put(jSONObject);
            }
            this.prefs.write("downloads", jSONArray.toString());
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
            if (saved == null || saved.isEmpty()) {
                return null;
            }
            JSONObject jSONObject = new JSONObject(saved);
            if (!SessionTokens.fromNonce(nonce).equals(jSONObject.getString("session"))) {
                return null;
            }
            return jSONObject.getLong("owner");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String optionalString(JSONObject jSONObject, String name) throws JSONException {
        if (!jSONObject.has(name) || jSONObject.isNull(name)) {
            return null;
        }
        return jSONObject.getString(name);
    }
}
