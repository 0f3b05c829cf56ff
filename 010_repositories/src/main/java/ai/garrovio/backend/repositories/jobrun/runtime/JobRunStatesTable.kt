/*
 * Exposed table job_run_state mapping an integer job run id to a state string.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

// @formatter:off
internal object JobRunStatesTable : IntIdTable(name = "job_run_state") {
    /**
     * Indexed so rows can be looked up by job run.
     */
    var jobRunId = integer(name = "job_run_id") .index()
    var state = varchar(name = "state", length = 1048575)
}
