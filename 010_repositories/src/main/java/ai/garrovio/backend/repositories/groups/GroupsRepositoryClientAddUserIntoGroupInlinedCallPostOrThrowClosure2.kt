/*
 * Formats a log line of method, URI and elapsed time, e.g. "POST base during: 2s".
 */
package ai.garrovio.backend.repositories.groups

import kotlin.time.Duration

class GroupsRepositoryClientAddUserIntoGroupInlinedCallPostOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): String = "$method $apiUri during: $duration"
}
