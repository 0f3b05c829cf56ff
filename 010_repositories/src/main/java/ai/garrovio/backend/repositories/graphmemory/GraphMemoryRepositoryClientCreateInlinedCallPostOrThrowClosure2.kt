/*
 * Wraps a method, API URI and duration as a function that builds its message only when invoked.
 */
package ai.garrovio.backend.repositories.graphmemory

import kotlin.time.Duration

class GraphMemoryRepositoryClientCreateInlinedCallPostOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    /**
     * Example: method "POST", URI "/nodes" and 1.5 seconds give "POST /nodes during: 1.5s".
     */
    override fun invoke(): Any = "$method $apiUri during: $duration"
}
