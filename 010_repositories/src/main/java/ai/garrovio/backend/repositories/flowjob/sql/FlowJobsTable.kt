/*
 * Exposed table for flow jobs: each row links a flow key to an optional cron string and an
 * optional API key.
 */
package ai.garrovio.backend.repositories.flowjob.sql

import ai.garrovio.backend.repositories.flow.FlowKeysTable
import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.EntityID

object FlowJobsTable : SyncTableWithPermissions("flow_job") {
    /**
     * Indexed foreign key to FlowKeysTable that is required on every row.
     */
    var flowId: Column<EntityID<Int>> = reference("flow_id", FlowKeysTable).index()
    var cronString: Column<String?> = varchar("cron_string", 1048575).nullable().index()
    var apiKey: Column<String?> = varchar("api_key", 256).nullable()
}
