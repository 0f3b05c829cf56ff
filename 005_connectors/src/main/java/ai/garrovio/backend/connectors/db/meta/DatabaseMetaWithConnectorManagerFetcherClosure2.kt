/*
 * Builds, only when invoked, the message reporting how long fetching external sample data took.
 */
package ai.garrovio.backend.connectors.db.meta

import kotlin.time.Duration

class DatabaseMetaWithConnectorManagerFetcherClosure2(private val duration: Duration) : () -> Any {
    override fun invoke(): Any {
        return "Fetch external sample data took: $duration"
    }
}
