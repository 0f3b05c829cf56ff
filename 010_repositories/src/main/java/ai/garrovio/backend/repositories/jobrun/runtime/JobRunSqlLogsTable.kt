/*
 * Exposed table job_run_sql_log holds text log entries, each with an integer id and linked to a
 * job run through job_run_id, whose index speeds lookups by job run.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object JobRunSqlLogsTable : IntIdTable("job_run_sql_log") {
  var jobRunId: Column<Int> = integer("job_run_id").index()
  var value: Column<String> = text("value")
}
