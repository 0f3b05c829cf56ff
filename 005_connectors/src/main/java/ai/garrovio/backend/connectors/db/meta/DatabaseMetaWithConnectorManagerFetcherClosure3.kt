/*
 * Builds, only when invoked, the message reporting how long type guessing with fetched rows took.
 */
package ai.garrovio.backend.connectors.db.meta

import kotlin.time.Duration

class DatabaseMetaWithConnectorManagerFetcherClosure3(private val duration: Duration) : () -> Any {
    override fun invoke(): Any {
        return "Guess types duration with fetch rows: $duration"
    }
}
