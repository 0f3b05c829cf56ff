/*
 * Holds exported flows and connector info together as one value, compared by content.
 */
package ai.garrovio.backend.export

data class ProjectData(
    val flows: List<ExportedFlow>,
    val connectors: List<ConnectorInfo>,
)
