/*
 * Formats method, API URI and duration into one text, e.g. "GET <apiUri> during: 150ms".
 */
package ai.garrovio.backend.repositories.user.action

import kotlin.time.Duration

class UserActionsRepositoryClientGetAllInlinedCallGetListClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override fun invoke(): Any {
        return "${method} ${apiUri} during: ${duration}"
    }
}
