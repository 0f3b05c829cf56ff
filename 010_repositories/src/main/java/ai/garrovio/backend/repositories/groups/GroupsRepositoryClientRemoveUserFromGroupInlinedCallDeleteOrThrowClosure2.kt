/*
 * Builds a request timing message, e.g. "DELETE base during: 1.5s", from method, URI and elapsed
 * duration.
 */
package ai.garrovio.backend.repositories.groups

import kotlin.time.Duration

class GroupsRepositoryClientRemoveUserFromGroupInlinedCallDeleteOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any
{
    override fun invoke(): Any = "$method $apiUri during: $duration"
}
