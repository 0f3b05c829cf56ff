/*
 * Maps the job_run_log table, one text value per row, indexed by integer job run id.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object JobRunLogsTable : IntIdTable("job_run_log") {
    var jobRunId = integer("job_run_id").index()
    var value = text("value")
}
