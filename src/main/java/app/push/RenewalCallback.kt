/*
 * Renews a native push binding for the current session and checks the server's answer. invoke
 * returns null when preferences are NONE, when the TimedSubmitCall gate returns false at any of
 * its three checkpoints, when no session exists, or when the session or account overview does not
 * match the request's generation. Otherwise it posts the renewal payload and returns a TimedFlag
 * of the server's confirmed sequence and accepted flag. Malformed responses throw rather than
 * return null.
 */
package app.push

import app.binding.BindingState
import app.util.AppUtils

class RenewalCallback(
        private val request: RenewalRequest,
        private val binding: BindingState,
        private val action: TimedSubmitCall
) : (SessionRepository) -> TimedFlag? {
    override fun invoke(state: SessionRepository): TimedFlag? {
        val api = state.api
        val generation = request.generation
        val preferences: NativePushPreferences = binding.preferences
        if (preferences == NativePushPreferences.NONE) return null
        val payload = request.buildRenewalPayload(binding)
        val ready = action.invoke()
        if (!ready) return null
        val session = state.fetchSession() ?: return null
        val token = session.token
        // The session's createdAt must equal the generation the request was built for; any other
        // session makes this renewal stale.
        if (session.createdAt != generation) return null
        if (!action.invoke()) return null
        // The refresh is sent before the account overview is compared, so a mismatch there returns
        // null after the server has already handled it.
        val result = api.request(PATH, token, payload) as Map<*, *>
        if (SessionRepository.parseProfileId(
                api.request("/service/app-auth/v2/account/overview", token, emptyMap<String, Any?>()) as Map<*, *>) != generation) return null
        if (!action.invoke()) return null
        // The response must carry exactly these six keys, no more and no fewer.
        require(result.keys == setOf("saved", "registered", "binding", "preferences",
                "sequence", "accepted"))
        require(result["saved"] == true && result["registered"] == true)
        require(result["binding"] == request.binding)
        require(result["preferences"] == AppUtils.toPreferenceMap(preferences))
        require(result["accepted"] is Boolean)
        val serverSequence = result["sequence"]
        // Either integer width the decoder may produce is accepted; any other numeric type throws.
        require(serverSequence is Int || serverSequence is Long)
        val confirmed = (serverSequence as Number).toLong()
        val accepted = result["accepted"] as Boolean
        // With request sequence 5: accepted with 5 passes, not accepted with 7 passes, and not
        // accepted with 5 or below throws; the confirmed value must also stay below 2^53.
        require(request.sequence <= confirmed &&
                confirmed < MAX_SERVER_SEQUENCE &&
                if (accepted) confirmed == request.sequence else confirmed > request.sequence)
        request.buildRenewalPayload(binding)
        return TimedFlag(confirmed, accepted)
    }

    private companion object {
        const val PATH = "/service/app-auth/v2/account/native-push/refresh"
        const val MAX_SERVER_SEQUENCE = 9_007_199_254_740_992L
    }
}
