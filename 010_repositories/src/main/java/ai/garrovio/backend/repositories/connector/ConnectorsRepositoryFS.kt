/*
 * Stores connector metadata as items in a "connectors" folder under the data path, using the
 * generic file repository for creating, loading, saving and deleting. Each creation method gives
 * createAndSave a block that writes the value it supplies onto the metadata as its id. Lookups
 * either fetch one item by id or load every item and filter in memory.
 */
package ai.garrovio.backend.repositories.connector

import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

class ConnectorsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json
) : ConnectorsRepository,
    RepositoryFS<ConnectorId, ConnectorMeta>(
        lifetime,
        repositoryPath = Path(dbDataPath, folderName),
        serializer = serializer,
        kSerializer = ConnectorMeta.serializer(),
    ) {

    companion object {
        const val folderName = "connectors"
    }

    override suspend fun create(
        connectorMeta: ConnectorMeta
    ): ConnectorId {
        return createAndSave {
            connectorMeta.copy(connectorId = ConnectorId(it.toString()))
        }.connectorId
    }

    /**
     * Maps each item's incoming id to the id it was saved under, e.g. an item with id 7 saved as
     * 12 gives 7 to 12; if two items share an incoming id, only the last mapping is kept.
     */
    override suspend fun createItems(items: List<ConnectorMeta>): Map<ConnectorId, ConnectorId> {
        val result = mutableMapOf<ConnectorId, ConnectorId>()
        items.forEach { item ->
            val newId = createAndSave {
                item.withId(it)
            }
            result[item.id] = newId.id
        }
        return result
    }

    override suspend fun getList(ids: List<ConnectorId>): List<ConnectorMeta> {
        // Ids with no stored item are dropped, so the result can be shorter than ids.
        return ids.mapNotNull { getOrNull(it) }
    }

    override suspend fun getAllConnectorsId(): Set<ConnectorId> {
        return getAllIds().map { ConnectorId.build(it.toInt()) }.toSet()
    }

    override suspend fun getCount(): Int {
        return getAll().size
    }

    override suspend fun updateConnector(connectorMeta: ConnectorMeta) {
        // The id "-1" is refused before saving; the message links it to metadata from an external
        // connector.
        if (connectorMeta.connectorId.id == "-1") {
            throw IllegalStateException("Can't save connector with id: -1. Something went wrong with connector meta, looks like it is an external connector.")
        }
        save(connectorMeta)
    }

    override suspend fun bulkCreate(
        connectorsMeta: List<ConnectorMeta>,
        clearBeforeCreate: Boolean
    ): List<ConnectorId> {
        if (clearBeforeCreate) deleteAll()
        return connectorsMeta.map { create(it) }
    }

    /**
     * Non-numeric ids map to 0, e.g. "42" gives 42 and "abc" gives 0.
     */
    override fun ConnectorId.toInteger(): Int = id.toIntOrNull() ?: 0

    override suspend fun loadAll(): List<ConnectorMeta> = getAll()

    override suspend fun getByConnectorId(connectorId: ConnectorId): ConnectorMeta? = getOrNull(connectorId)

    override suspend fun getByExternalConnectorId(externalConnectorId: String): ConnectorMeta? {
        return loadAll().firstOrNull {
            it.isExternalEltConnector && it.externalEltDelegate.externalEltConnectorId == externalConnectorId
        }
    }

}
