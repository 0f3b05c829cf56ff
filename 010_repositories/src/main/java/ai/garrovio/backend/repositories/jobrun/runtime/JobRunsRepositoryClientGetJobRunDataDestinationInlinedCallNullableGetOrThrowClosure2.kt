/*
 * Produces, only when invoked, a message naming method, address and elapsed time, such as "GET
 * base during: 2s".
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration

class JobRunsRepositoryClientGetJobRunDataDestinationInlinedCallNullableGetOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): String {
        return "$method $apiUri during: $duration"
    }
}
