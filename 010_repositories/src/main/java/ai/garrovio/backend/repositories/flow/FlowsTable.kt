package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

/**
 * The flows table.
 *
 * @property flowId   The [FlowKeysTable] row this flow version belongs to. Indexed.
 * @property isActive Whether this version is the active one; defaults to true. Indexed.
 */
object FlowsTable : SyncTableWithPermissions("flow") {
    var flowId = reference("flow_id", FlowKeysTable).index()
    var isActive = bool("is_active").default(true).index()
}
