/*
 * Stores user tables as JSON rows with permission columns, and adds owner and kind columns that
 * the base repository does not write. Reads either pick the highest-id readable row for an owner
 * and kind, or join through the job-run link table. Creation goes through the base create, except
 * for temporary kinds, which only reserve an id.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.jobrun.runtime.tables.sql.JobRunTablesTable
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class UserTablesRepositorySQL(
    db: Database,
    serializer: Json,
) : RepositorySqlWithPermissions<UserTableId, UserTableInfo, UserTablesTable>(db, UserTablesTable, serializer, UserTableInfo.serializer()) {
    /**
     * Runs every create in one transaction and maps each incoming id to the id assigned on insert.
     * If two items share an incoming id, only the last mapping is kept.
     */
    fun createItems(items: List<UserTableInfo>, userId: String): Map<UserTableId, UserTableId> {
        return transaction(db) {
            items.associate{
                it.id to create(userId, it::withId).id
            }
        }
    }

    override fun withPermissions(item: UserTableInfo, permissions: Permissions): UserTableInfo {
        return item.copy(permissions = permissions)
    }

    /**
     * The base fill writes the shared columns. Owner and kind are set here, with kind stored as
     * its enum name so that queries compare by name.
     */
    override fun fill(stmt: UpdateBuilder<*>, item: UserTableInfo) {
        super.fill(stmt, item)
        stmt[table.ownerId] = item.ownerId
        stmt[table.kind] = item.kind.name
    }

    override fun UserTableId.toInteger(): Int = id

    /**
     * Keeps rows that match the owner and kind and whose reading permissions intersect the
     * principals. It skips rows with null JSON and decodes the row with the highest id. No match
     * gives success(null).
     */
    fun getArtefactUserTable(ownerId: String, kind: UserTableKind, principals: Set<String>): Result<UserTableInfo?> {
        return Result.success(
            transaction(db) {
                table.select(table.id, table.json)
                    .where{
                        (table.ownerId eq ownerId) and
                                (table.kind eq kind.name) and
                            (table.readingPermissions.areIntersect(principals))
                    }
                    .mapNotNull { row -> row[table.json]?.let { row[table.id].value to it } }
                    .maxByOrNull { it.first }
                    ?.second
                    ?.safeDecode(serializer, kSerializer)
            }
        )
    }

    fun getJobRunUserTables(jobRunId: JobRunId): List<UserTableInfo> {
        return transaction(db) {
            JobRunTablesTable.join(table, JoinType.INNER, additionalConstraint = { table.id eq JobRunTablesTable.userTableId })
                .select(table.json)
                .where{JobRunTablesTable.jobRunId eq jobRunId.id}
                .mapNotNull { it[table.json] }
                .safeDecode(serializer, kSerializer)
        }
    }

    fun createUserTable(userTableInfo: UserTableInfo, userId: String): UserTableId {
        // Temporary kinds get a fresh id without any row being written.
        return if (userTableInfo.kind.isTemporary) {
            UserTableId(getNextId())
        } else {
            create(userId, userTableInfo::withId).id
        }
    }
}
