package ai.garrovio.backend.repositories.user.functions

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

internal object UserFunctionsTable: SyncTableWithPermissions(
	name = "user_function",
) {

	var ownerId = varchar("owner_id", 1048575).index()
	var name = varchar("name", 1048575).index()
}
