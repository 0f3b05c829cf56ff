/*
 * Builds a log line from the HTTP method, API URI and elapsed Duration, so "GET", "base" and 1.5
 * seconds give "GET base during: 1.5s".
 */
package ai.garrovio.backend.repositories.groups

import kotlin.time.Duration

class GroupsRepositoryClientGetAllInlinedCallGetListClosure3(
    private val duration: Duration, private val method: String, private val apiUri: String
) : () -> Any {

    /**
     * @return the call description with its duration.
     */
    override fun invoke(): String {
        return "$method $apiUri during: $duration"
    }
}
