/*
 * Adds principal-based access checks to the SQL repository. Reads keep only rows whose reading
 * permissions intersect the caller's principals. Single-item deletes and updates first load the
 * stored item by its integer id, then run the change only inside withWritingPermission. New items
 * without permissions get default ones built from the creating user, and fill also writes both
 * permission columns.
 */
package ai.garrovio.backend.repositories.sql

import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.IdRepositoryWithPermissions
import ai.garrovio.backend.repositories.withReadingPermission
import ai.garrovio.backend.repositories.withWritingPermission
import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.not
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

abstract class RepositorySqlWithPermissions<ID : Any, ITEM : InfoWithPermissions<ID>, TABLE : SyncTableWithPermissions>(
    db: Database,
    table: TABLE,
    serializer: Json,
    kSerializer: KSerializer<ITEM>,
) : RepositorySQL<ID, ITEM, TABLE>(db, table, serializer, kSerializer), IdRepositoryWithPermissions<ID, ITEM> {

    /**
     * Filtering happens in SQL; only the json column is fetched, null values are dropped, and the
     * rest are decoded with safeDecode.
     */
    override fun getAll(principals: Set<String>): List<ITEM> {
        return readOnlyTransaction(db) {
            table.select(table.json)
                .where { table.readingPermissions.areIntersect(principals) }
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer)
        }
    }

    /**
     * The item is loaded first so the check uses its stored permissions; an unknown id throws from
     * requireNotNull instead of returning a failed Result.
     */
    override fun delete(id: ID, principals: Set<String>): Result<ITEM> {
        val idInt = id.toInteger()
        return requireNotNull(getOrNullByInt(idInt)) { "${this.javaClass.simpleName} id=$id was not found" }
            .withWritingPermission(principals) { deleteByInt(idInt); it }
    }

    /**
     * Check and delete share one transaction. With rows A (writing {u1}) and B (writing {u2}),
     * principals {u1} find B, so nothing is deleted and the result is a failure; principals {u1,
     * u2} find nothing, so both rows go.
     */
    override fun deleteAll(principals: Set<String>): Result<Unit> = transaction(db) {
        // Deletion is allowed only when no row lacks writing permission for the principals
        val canBeDeleted = table.selectAll()
            .where { not(table.writingPermissions areIntersect principals) }
            .empty()

        if (canBeDeleted) {
            table.deleteWhere { table.writingPermissions.areIntersect(principals) }
            Result.success(Unit)
        } else {
            Result.failure(NoPermissionsException())
        }
    }

    /**
     * Unlike delete, a missing row reaches withReadingPermission as null instead of throwing.
     */
    override fun getOrNull(id: ID, principals: Set<String>) = getOrNullByInt(id.toInteger())
        .withReadingPermission(principals)

    @Suppress("UNCHECKED_CAST")
    open fun updateBy(id: ID, principals: Set<String>, updater: (ITEM) -> ITEM): Result<ITEM> = requireNotNull(id.toInteger()) {
        "${this.javaClass.simpleName} item id is null"
    }.let { idInt ->
        requireNotNull(getOrNullByInt(idInt))
            .withWritingPermission(principals) { (updater(it).withId(idInt) as ITEM).let { update(idInt, it) } }
    }

    /**
     * Returns the given item whether or not any row matched idInt.
     */
    protected fun update(idInt: Int, item: ITEM): ITEM {
        transaction(db) {
            table.update({ (table as IntIdTable).id eq idInt }) { stmt -> fill(stmt, item) }
        }
        return item
    }

    /**
     * Replaces the stored item wholesale after the write check, ignoring the id inside item.
     */
    override fun update(id: ID, item: ITEM, principals: Set<String>): Result<ITEM> =
        updateBy(id, principals) { item }

    fun create(userId: String, itemSupplier: (id: Int) -> ITEM): ITEM = create { idInt ->
        itemSupplier(idInt)
            .let {
                // Permissions already set on the supplied item are kept; only null permissions get
                // the default for userId.
                if (it.permissions != null) it
                else withPermissions(it, Permissions.create(userId))
            }
    }

    @Suppress("UNCHECKED_CAST")
    open fun createItem(item: ITEM, userId: String): ITEM = create(userId) { idInt -> item.withId(idInt) as ITEM }

    /**
     * nextId runs in its own transaction, separate from any later insert.
     */
    protected fun getNextId(): Int = transaction(db) { nextId() }

    override fun fill(stmt: UpdateBuilder<*>, item: ITEM) {
        // Base columns are filled first, then both permission columns from the item.
        super.fill(stmt, item)
        stmt[table.readingPermissions] = item.readingPermissions
        stmt[table.writingPermissions] = item.writingPermissions
    }
}
