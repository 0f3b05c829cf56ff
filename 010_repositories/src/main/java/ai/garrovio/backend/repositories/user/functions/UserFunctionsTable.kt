/*
 * Declares the user_function SQL table on the sync-with-permissions base, adding indexed owner_id
 * and name text columns.
 */
package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

object UserFunctionsTable: SyncTableWithPermissions(
	tableName = "user_function",
) {

	var ownerId = varchar("owner_id", 1048575).index()
	var name = varchar("name", 1048575).index()
}
