/*
 * Declares the report table, adding an indexed flow reference and an active flag that defaults to
 * true to the permission-aware base columns.
 */
package ai.garrovio.backend.repositories.reports.sql

import ai.garrovio.backend.repositories.flow.FlowKeysTable
import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions

object ReportsTable : SyncTableWithPermissions("report") {
    var flowId = reference("flow_id", FlowKeysTable).index()
    var isActive = bool("is_active").default(true)
}
