/*
 * Builds a message from method, URI and duration, so POST, /x and 2s give "POST /x during: 2s".
 */
package ai.garrovio.backend.repositories.reports

import kotlin.time.Duration

class ReportsRepositoryClientCreateItemsInlinedCallPostOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): Any {
        return "$method $apiUri during: $duration"
    }
}
