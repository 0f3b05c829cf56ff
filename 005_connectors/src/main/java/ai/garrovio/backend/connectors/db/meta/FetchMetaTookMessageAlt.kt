/*
 * Builds, only when invoked, the message reporting how long fetching meta took, tagged with the
 * connector's connectorId.
 */
package ai.garrovio.backend.connectors.db.meta

import ai.garrovio.types.connectors.ConnectorMeta
import kotlin.time.Duration

class FetchMetaTookMessageAlt(
    private val duration: Duration,
    private val connectorMeta: ConnectorMeta
) : () -> Any {
    override fun invoke(): Any {
        return "Fetch meta for connectorId = ${connectorMeta.connectorId} took: $duration"
    }
}
