/*
 * Stores ConnectorMeta records as JSON rows in ConnectorsTable, building on the permission-aware
 * SQL repository base for create, update and decoding. Writes run in a transaction, and the reads
 * here run in readOnlyTransaction. Both reads keep only rows whose reading permissions intersect
 * the caller's principals. Connector ids are numeric strings mapped onto the table's integer id
 * column.
 */
package ai.garrovio.backend.repositories.connector.sql

import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.connector.ConnectorsTable
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.identifiers.ConnectorId
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class ConnectorsRepositorySQL(
    db: Database,
    serializer: Json
) : RepositorySqlWithPermissions<ConnectorId, ConnectorMeta, ConnectorsTable>(
    db, ConnectorsTable, serializer, ConnectorMeta.serializer()
) {

    /**
     * Non-numeric ids give null here rather than throwing, unlike getList, which parses with
     * toInt.
     */
    override fun ConnectorId.toInteger(): Int? =
        id.toIntOrNull()

    /**
     * Returns a copy with only permissions replaced, leaving the passed item untouched.
     */
    override fun withPermissions(item: ConnectorMeta, permissions: Permissions): ConnectorMeta =
        item.copy(permissions = permissions)

    /**
     * Returns ids only for inserted rows, so three connectors with one non-new id yield two ids;
     * all inserts share one transaction and roll back together if it throws.
     */
    fun bulkCreate(connectorsMeta: List<ConnectorMeta>, userId: String): List<ConnectorId> =
        transaction(db) {
            // Only new connectors are inserted, each with a freshly allocated id
            val connectorsToInsert = connectorsMeta
                .filter { it.connectorId.isNew() }
                .map {
                    it.copy(
                        connectorId = ConnectorId(nextId().toString()),
                        permissions = Permissions.getOrDefaultPermissions(it.permissions, userId)
                    )
                }

            table.batchInsert(connectorsToInsert) { fill(this, it) }.map { ConnectorId(it[table.id].value.toString()) }
        }

    fun createItems(
        items: List<ConnectorMeta>,
        userId: String
    ): Map<ConnectorId, ConnectorId> = transaction(db) {
        // Maps each item's current id to the id create assigns; if two items share an id, create
        // runs for both but only the later mapping is kept.
        items.associate { item ->
            item.id to create(userId) {
                item.withId(it)
            }.id
        }
    }

    fun getList(
        ids: List<ConnectorId>,
        principals: Set<String>
    ): List<ConnectorMeta> {
        // toInt throws NumberFormatException for a non-numeric id before any query runs.
        val ids = ids.map { it.id.toInt() }
        return readOnlyTransaction(db) {
            // Ids that are absent or unreadable by these principals are silently missing from the
            // result, and rows with null json are dropped.
            table.select(table.json)
                .where { (table.id inList ids) and (table.readingPermissions areIntersect principals) }
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer)
        }
    }

    fun getCount(
        principals: Set<String>
    ): Int =
        readOnlyTransaction(db) {
            table.selectAll()
                .where { (table.readingPermissions areIntersect principals) }
                .count()
        }.toInt()

    fun updateConnector(connectorMeta: ConnectorMeta, principals: Set<String>): Result<ConnectorId> {
        // A failed update passes through unchanged; on success only the updated item's connectorId
        // is kept.
        return update(connectorMeta.connectorId, connectorMeta, principals)
            .map { it.connectorId }
    }
}
