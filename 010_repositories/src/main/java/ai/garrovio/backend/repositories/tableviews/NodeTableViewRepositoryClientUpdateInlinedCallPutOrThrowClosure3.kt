/*
 * Builds a log line on demand with the method, URI and elapsed time, such as "PUT base during:
 * 1.5s".
 */
package ai.garrovio.backend.repositories.tableviews

import kotlin.time.Duration

class NodeTableViewRepositoryClientUpdateInlinedCallPutOrThrowClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override operator fun invoke() =
        "$method $apiUri during: $duration"
}
