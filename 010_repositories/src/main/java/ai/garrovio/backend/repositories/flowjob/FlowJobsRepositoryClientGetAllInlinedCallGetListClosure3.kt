/*
 * Builds, when invoked, a text naming the method, the api URI and the given duration.
 */
package ai.garrovio.backend.repositories.flowjob

import kotlin.time.Duration

class FlowJobsRepositoryClientGetAllInlinedCallGetListClosure3(val duration: Duration, val method: String, val apiUri: String): () -> Any? {
    override fun invoke(): Any = "$method $apiUri during: $duration"
}
