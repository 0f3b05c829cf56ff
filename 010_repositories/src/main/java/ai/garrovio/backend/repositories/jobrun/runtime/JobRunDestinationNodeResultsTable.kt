/*
 * Maps the job_run_destination_node_result table, holding a json string for each node id of a job
 * run, with both ids indexed.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object JobRunDestinationNodeResultsTable : IntIdTable("job_run_destination_node_result") {
    var jobRunId = integer("job_run_id").index()
    var nodeId = varchar("node_id", 1048575).index()
    val json = varchar("json", 1048575)
}
