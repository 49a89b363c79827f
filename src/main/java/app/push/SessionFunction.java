package app.push;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;

import kotlin.jvm.functions.Function1;

/**
 * Kind 13: the push lease, the session's account id when the account overview reports the same
 * id, else null. Kind 14: a cookie pair as "name=value".
 */
public final class SessionFunction implements Function1 {
    public final int kind;

    public SessionFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 13:
                try {
                    SessionRepository repository = (SessionRepository) argument;
                    NativePushAccount session = repository.fetchSession();
                    if (session == null) {
                        return null;
                    }
                    Object overview = repository.api.request("/service/app-auth/v2/account/overview", session.token, new LinkedHashMap());
                    Long profileId = SessionRepository.parseProfileId((Map) overview);
                    return profileId != null && profileId == session.createdAt ? Long.valueOf(session.createdAt) : null;
                } catch (Throwable undeclared) {
                    // I/O failures must reach the request as IOException, which marks them retryable.
                    throw rethrow(undeclared);
                }
            default: {
                Pair pair = (Pair) argument;
                return pair.getFirst() + "=" + pair.getSecond();
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
