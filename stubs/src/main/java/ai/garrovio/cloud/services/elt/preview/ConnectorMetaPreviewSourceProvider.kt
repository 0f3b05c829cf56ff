// Stands in for the ELT service client's source of connector kinds, which the application's own
// list of databases also implements.
package ai.garrovio.cloud.services.elt.preview

import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType

/** Lists the kinds of connectors a user may add from one source. */
interface ConnectorMetaPreviewSourceProvider {
    val sourceType: MetaPreviewSourceType

    suspend fun connectorMetaPreview(): List<ConnectorMetaPreview>
}
