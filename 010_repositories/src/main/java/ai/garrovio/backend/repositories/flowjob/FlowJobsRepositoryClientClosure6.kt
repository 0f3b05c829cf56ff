/*
 * Holds a method, URI and duration and, when invoked, builds one message from all three.
 */
package ai.garrovio.backend.repositories.flowjob

import kotlin.time.Duration

class FlowJobsRepositoryClientClosure6(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any? {
    override fun invoke(): Any? = "$method $apiUri during: $duration"
}
