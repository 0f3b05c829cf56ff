/*
 * Holds two connector flags, embedded and test, both defaulting to false.
 */
package ai.garrovio.backend.db.common.connectors

data class ConnectorConfig(
    val isEmbedded: Boolean = false,
    val isTest: Boolean = false
)
