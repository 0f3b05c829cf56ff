/*
 * Maps a ConnectorType to its name; getConnector joins these names into its error message.
 */
package ai.garrovio.backend.export

import ai.garrovio.types.connectors.ConnectorType

internal object FlowDbtExporterGetConnectorClosure2x1 : (ConnectorType) -> String {
    override fun invoke(connectorType: ConnectorType): String {
        return connectorType.name
    }
}
