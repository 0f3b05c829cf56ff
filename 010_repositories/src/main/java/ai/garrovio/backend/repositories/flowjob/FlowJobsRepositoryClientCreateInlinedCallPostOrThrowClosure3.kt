/*
 * When invoked, builds a one-line text from the method, the URI and the duration.
 */
package ai.garrovio.backend.repositories.flowjob

import kotlin.time.Duration

class FlowJobsRepositoryClientCreateInlinedCallPostOrThrowClosure3(private val duration: Duration, private val method: String, private val apiUri: String) : Function0<Any> {
    override fun invoke(): Any = "$method $apiUri during: $duration"
}
