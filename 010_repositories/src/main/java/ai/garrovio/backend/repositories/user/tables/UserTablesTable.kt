/*
 * Defines the user_table schema: indexed owner and kind text columns on the permission-aware base
 * table.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

object UserTablesTable : SyncTableWithPermissions("user_table") {
    var ownerId = varchar("owner_id", 1048575).index()
    var kind = varchar("kind", 1048575).index()
}
