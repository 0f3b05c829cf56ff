/*
 * Builds a log message with the HTTP method, API URI and call duration when invoked, such as "POST
 * <uri> during: 250ms".
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration

class JobRunsRepositoryClientClosure15(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) :
    () -> Any {

    override fun invoke(): Any {
        val text = "$method $apiUri during: $duration"
        return text
    }
}
