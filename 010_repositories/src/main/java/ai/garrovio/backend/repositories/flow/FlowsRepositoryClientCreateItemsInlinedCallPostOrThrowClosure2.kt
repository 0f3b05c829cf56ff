/*
 * Lazily builds a log message joining the HTTP method, API URI and elapsed duration when invoked.
 */
package ai.garrovio.backend.repositories.flow

import kotlin.time.Duration

class FlowsRepositoryClientCreateItemsInlinedCallPostOrThrowClosure2(private val duration: Duration, private val method: String, private val apiUri: String) : () -> Any {
    override fun invoke(): Any {
        return "$method $apiUri during: $duration"
    }

}
