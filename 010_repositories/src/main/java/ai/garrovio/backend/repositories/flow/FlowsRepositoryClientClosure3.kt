/*
 * Lazily builds a message from the method, API URI and duration; the string is formatted anew on
 * each invoke call.
 */
package ai.garrovio.backend.repositories.flow

import kotlin.time.Duration

class FlowsRepositoryClientClosure3(private val duration: Duration, private val method: String, private val apiUri: String): () -> Any {

    override fun invoke() = "$method $apiUri during: $duration"

}
