package app.push;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app backend as seen by one leased request: the session behind the request's cookies, and
 * the JSON client for further calls.
 */
public final class SessionRepository {
    public final JsonPostClient api;

    public SessionRepository(JsonPostClient api) {
        this.api = api;
    }

    /**
     * The account id and access token of the cookie session, or null without one.
     */
    public final NativePushAccount fetchSession() throws IOException {
        Map reply = (Map) api.request("/service/app-auth/v2/session", null, new LinkedHashMap());
        Long id = parseProfileId(reply);
        Object token = reply.get("token");
        if (id == null || !(token instanceof String) || ((String) token).isEmpty()) {
            return null;
        }
        return new NativePushAccount(id, (String) token);
    }

    /**
     * The integer "id" of an account reply, in [1, 2^53), else null.
     */
    public static Long parseProfileId(Map reply) {
        Object id = reply == null ? null : reply.get("id");
        if (!(id instanceof Integer || id instanceof Long)) {
            return null;
        }
        long value = ((Number) id).longValue();
        return 1L <= value && value < 9007199254740992L ? Long.valueOf(value) : null;
    }
}
