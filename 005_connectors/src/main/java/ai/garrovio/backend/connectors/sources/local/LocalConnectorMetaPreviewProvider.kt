/*
 * Supplies a fixed list of connector preview entries for two SQL databases, Postgres and
 * Snowflake, through the ConnectorMetaPreviewSourceProvider interface. The list is built once per
 * instance and returned as is on every call.
 */
package ai.garrovio.backend.connectors.sources.local

import ai.garrovio.cloud.services.elt.preview.ConnectorMetaPreviewSourceProvider
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType

class LocalConnectorMetaPreviewProvider :
    ConnectorMetaPreviewSourceProvider {

    /**
     * Matches the sourceType set on each entry below, so the provider's category and its entries
     * agree.
     */
    override val sourceType = MetaPreviewSourceType.SQL_DATABASE

    /**
     * Ids are fixed strings, while labels come from each ConnectorType.
     */
    private val localConnectorMetaPreviews = listOf(
        ConnectorMetaPreview(
            id = "PostgreSql",
            label = ConnectorType.Postgres.label,
            type = ConnectorType.Postgres,
            sourceType = MetaPreviewSourceType.SQL_DATABASE,
        ),
        ConnectorMetaPreview(
            id = "Snowflake",
            label = ConnectorType.Snowflake.label,
            type = ConnectorType.Snowflake,
            sourceType = MetaPreviewSourceType.SQL_DATABASE,
        ),
    )

    /**
     * Makes no suspending calls and returns the same list object each time, so all callers share
     * it.
     */
    override suspend fun connectorMetaPreview(): List<ConnectorMetaPreview> {
        return localConnectorMetaPreviews
    }
}
