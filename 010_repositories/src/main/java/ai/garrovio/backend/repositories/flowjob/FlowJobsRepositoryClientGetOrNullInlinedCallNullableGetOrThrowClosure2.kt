/*
 * Builds a timing message from method, apiUri and duration on each call, such as "GET base during:
 * 1.5s".
 */
package ai.garrovio.backend.repositories.flowjob

import kotlin.time.Duration

class FlowJobsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override operator fun invoke(): Any {
        return "$method $apiUri during: $duration"
    }
}
