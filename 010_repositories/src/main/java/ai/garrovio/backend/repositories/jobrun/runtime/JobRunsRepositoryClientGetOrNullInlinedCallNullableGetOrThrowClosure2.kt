/*
 * Builds a log message on demand from the method, URI and duration, such as "GET uri during:
 * 1.5s".
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration

internal class JobRunsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure2(private val duration: Duration, private val method: String, private val apiUri: String): () -> Any {
    override fun invoke(): Any {
        return "${method} ${apiUri} during: ${duration}"
    }
}
