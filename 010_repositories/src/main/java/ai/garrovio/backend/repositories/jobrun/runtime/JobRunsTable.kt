/*
 * Maps the "job_run" table with Exposed: each row links a flow job and an entry in FlowsTable,
 * with optional state, start and update times and user id.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.flow.FlowsTable
import ai.garrovio.backend.repositories.flowjob.sql.FlowJobsTable
import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions
import org.jetbrains.exposed.v1.javatime.datetime

object JobRunsTable : SyncTableWithPermissions("job_run") {
    var flowJobId = reference("flow_job_id", FlowJobsTable.id).index()
    var flowVersionId = reference("flow_version_id", FlowsTable.id)
    var state = varchar("state_id", 1048575).nullable()
    /**
     * Indexed like flowJobId and userId; the other columns have no index.
     */
    var startAt = datetime("start_at").nullable().index()
    var updateAt = datetime("update_at").nullable()
    var userId = varchar("user_id", 1048575).nullable().index()
}
