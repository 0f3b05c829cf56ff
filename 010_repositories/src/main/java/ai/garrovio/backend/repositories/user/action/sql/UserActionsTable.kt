/*
 * Defines the user_action table, adding indexed user id and action type text columns that default
 * to empty.
 */
package ai.garrovio.backend.repositories.user.action.sql

import ai.garrovio.backend.repositories.sql.entities.SyncTable

internal object UserActionsTable : SyncTable("user_action") {
    val userId = varchar("user_id", 1048575).index().default("")
    val actionType = varchar("action_type", 1048575).index().default("")
}
