package ai.garrovio.backend.repositories.dbversion

import kotlin.time.Duration

/**
 * Builds a log message with the request and how long it took.
 */
class DBVersionsRepositoryClientGetCurrentVersionInlinedCallGetOrThrowClosure2(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    /**
     * The text is built on each call, not at construction, so formatting costs nothing unless the
     * message is requested.
     */
    override operator fun invoke(): Any = "$method $apiUri during: $duration"
}
