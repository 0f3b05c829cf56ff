/*
 * Stores and reads user actions in SQL through the shared RepositorySQL base, which is given this
 * table and the UserActionInfo serializer. createUserAction builds the record with the id that
 * create supplies and the current UTC time. fill writes the user id and action type into their own
 * columns, and getActions filters on those columns before decoding the stored JSON.
 */
package ai.garrovio.backend.repositories.user.action.sql

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.repositories.sql.RepositorySQL
import ai.garrovio.backend.repositories.user.action.UserActionInfo
import ai.garrovio.backend.repositories.user.action.UserActionType
import ai.garrovio.tools.serialization.safeDecode
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal class UserActionsRepositorySQL(
    db: Database,
    serializer: Json,
) : RepositorySQL<Int, UserActionInfo, UserActionsTable>(db, UserActionsTable, serializer, UserActionInfo.serializer()) {

    fun createUserAction(
        userId: String,
        actionType: UserActionType,
        actionInfo: String,
    ): Int {
        return create { id ->
            UserActionInfo(id, userId, Time.utcNow(), actionType, actionInfo)
        }.id
    }

    fun getActions(userId: String, type: UserActionType): List<UserActionInfo> {
        return transaction(db) {
            // Only the json column is read; a row matches when both the user id and the enum's
            // name equal the stored values.
            val actions = table.select(table.json).where {
                (table.userId eq userId) and (table.actionType eq type.name)
            }
            // Rows with a null json cell are dropped before decoding.
            actions.mapNotNull { action -> action[table.json] }.safeDecode(serializer, kSerializer)
        }
    }

    override fun fill(stmt: UpdateBuilder<*>, item: UserActionInfo) = with(stmt) {
        super.fill(stmt, item)
        this[table.userId] = item.userId
        // The type is stored by enum name, which getActions matches on, so renaming a constant
        // makes older rows stop matching.
        this[table.actionType] = item.actionType.name
    }

    /**
     * Ids are already Int, so they are returned unchanged.
     */
    override fun Int.toInteger(): Int {
        return this
    }
}
