/*
 * Formats, only when called, the method, the API URI and how long the call took into a single
 * message string.
 */
package ai.garrovio.backend.repositories.graphmemory

import kotlin.time.Duration

class GraphMemoryRepositoryClientGetByFlowOrCreateInlinedCallPostOrThrowClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    override operator fun invoke(): Any {
        return "${method} ${apiUri} during: ${duration}"
    }
}
