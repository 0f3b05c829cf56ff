/*
 * Formats how long loading the flow job metadata took, such as "Loading Flow Jobs Meta took:
 * 250ms".
 */
package ai.garrovio.backend.repositories.flowjob

import kotlin.time.Duration

class FlowJobsRepositoryFSClosure(
    private val duration: Duration
) : () -> Any {
    override operator fun invoke(): Any {
        return "Loading Flow Jobs Meta took: $duration"
    }
}
