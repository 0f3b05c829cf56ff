/*
 * Declares the job_run_table schema, where each row links a job run, a graph node id and a user
 * table, each column indexed.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables.sql

import ai.garrovio.backend.repositories.sql.entities.SyncTable

object JobRunTablesTable : SyncTable("job_run_table") {
    var jobRunId = integer("job_run_id").index()
    var nodeId = varchar("node_id", 1048575).index()
    var userTableId = integer("user_table_id").index()
}
