/*
 * Builds, only when invoked, a text naming an HTTP method and API address, followed by the given
 * duration.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import kotlin.time.Duration

class JobRunTablesRepositoryClientClosure4(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String
) : Function0<Any> {
    override fun invoke(): Any {
        return "$method $apiUri during: $duration"
    }
}
