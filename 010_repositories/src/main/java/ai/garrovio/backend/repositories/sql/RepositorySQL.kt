/*
 * Stores items as JSON text in a table keyed by an integer id, giving a generic repository over
 * Exposed. Reads select only the json column and decode it, dropping rows whose value or decode
 * result is null. Writes go through fill, which stores the integer id and the encoded JSON.
 * Subclasses supply the conversion from their id type to Int, and create draws each new id from
 * the table's sequence inside the insert's transaction.
 */
package ai.garrovio.backend.repositories.sql

import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.backend.repositories.sql.entities.SyncTable
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

abstract class RepositorySQL<ID : Any, ITEM : Info<ID>, TABLE>(
    protected val db: Database,
    protected val table: TABLE,
    protected val serializer: Json,
    protected val kSerializer: KSerializer<ITEM>,
) : IdRepository<ID, ITEM>
        where TABLE : SyncTable {

    /**
     * Read once at construction and reused by every nextId call.
     */
    private val sequenceName = table.sequenceName

    override suspend fun getAll(): List<ITEM> {
        return transaction(db) {
            table
                .select(table.json)
                .mapNotNull { it[table.json] }
                .mapNotNull {
                    // Because of mapNotNull, the list can be shorter than the number of rows.
                    it.safeDecode(serializer, kSerializer)
                }
        }
    }

    override suspend fun delete(id: ID) {
        // deleteByInt returns the deleted row count, which delete discards.
        deleteByInt(id.toInteger())
    }

    fun deleteByInt(id: Int?): Int = transaction(db) {
        table.deleteWhere { table.id eq id }
    }

    override suspend fun deleteAll() {
        transaction(db) {
            // In PostgreSQL, CASCADE also empties every table that references this one by foreign
            // key.
            @Suppress("SqlWithoutWhere")
            exec("TRUNCATE TABLE ${table.tableName} CASCADE")
        }
    }

    override suspend fun getOrNull(id: ID): ITEM? = getOrNullByInt(id.toInteger())

    /**
     * Table and serializer are parameters so a subclass can run the same lookup against another
     * SyncTable with its own item type.
     */
    protected fun <I, T : SyncTable> getOrNullByInt(
        table: T,
        kSerializer: KSerializer<I>,
        id: Int?
    ): I? =
        readOnlyTransaction(db) {
            table
                .select(table.json)
                .where { table.id eq id }
                .limit(1)
                .mapNotNull { it[table.json] }
                .firstNotNullOfOrNull {
                    // Null here means either no row has this id or its json decoded to null.
                    it.safeDecode(serializer, kSerializer)
                }
        }

    override suspend fun getUiPermissionsOrNull(id: ID): UiPermissions? {
        throw UnsupportedOperationException()
    }

    override suspend fun updatePermissions(
        id: ID,
        permissionsDelta: PermissionsDelta,
    ): UiPermissions {
        throw UnsupportedOperationException()
    }

    protected abstract fun ID.toInteger(): Int?

    open fun getOrNullByInt(id: Int?): ITEM? = getOrNullByInt(table, kSerializer, id)

    fun getByInt(id: Int?): ITEM {
        val ret = getOrNullByInt(id)
        // Throws IllegalArgumentException naming the concrete repository class and the id.
        require(ret != null) { "${this::class.simpleName} id=$id was not found" }
        return ret
    }

    /**
     * The id comes from the sequence in the same transaction as the insert, and fill writes
     * item.id back, so the supplier must build its item with the id it is given.
     */
    protected fun create(itemSupplier: Transaction.(Int) -> ITEM): ITEM {
        return transaction(db) {
            val id = nextId()
            val member = itemSupplier(id)
            table.insert { fill(it, member) }
            member
        }
    }

    fun deleteByParent(
        parentField: Column<EntityID<Int>>,
        parentId: Int,
        forEachAction: (Int) -> Unit
    ) {
        transaction(db) {
            table
                .select(table.id)
                .where { parentField eq parentId }
                .map { row -> forEachAction(row[table.id].value) }
            table.deleteWhere { parentField eq parentId }
        }
    }

    protected fun JdbcTransaction.nextId() = nextId(sequenceName)

    open fun fill(
        stmt: UpdateBuilder<*>,
        item: ITEM,
    ) {
        // Fails before any SQL runs when the item's id converts to null.
        stmt[table.id] = item.id.toInteger() ?: throw IllegalArgumentException("${this::class.simpleName} item id is null")
        stmt[table.json] = serializer.encodeToString(kSerializer, item)
    }

}
