/*
 * Builds, only when invoked, a message naming the HTTP method, the API URI and how long the call
 * took.
 */
package ai.garrovio.backend.repositories.graphmemory

import kotlin.time.Duration

public class GraphMemoryRepositoryClientUpdateDictionaryInlinedCallPutOrThrowClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return "$method $apiUri during: $duration"
    }
}
