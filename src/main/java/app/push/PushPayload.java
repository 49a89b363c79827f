/*
 * Holds an immutable push notification's id, title, body and target URL, plus a constant set of
 * seven key names.
 */
package app.push;

import java.util.Set;
import kotlin.collections.SetsKt;

public final class PushPayload {
    /**
     * Membership is an exact, case-sensitive string match.
     */
    public static final Set reservedKeys = SetsKt.setOf(new String[]{
            "v", "type", "notification_id", "title", "body", "target_url", "binding"});
    public final long notificationId;
    public final String title;
    public final String body;
    public final String targetUrl;

    public PushPayload(long notificationId, String title, String body, String targetUrl) {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.targetUrl = targetUrl;
    }
}
