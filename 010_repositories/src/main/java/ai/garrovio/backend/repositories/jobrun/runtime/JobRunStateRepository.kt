/*
 * Suspending storage contract for job run states: read the current state, record one state or a
 * timestamped batch, then finish.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId

interface JobRunStateRepository {
    suspend fun getState(jobRunId: JobRunId): JobRunState
    suspend fun newState(jobRunId: JobRunId, newState: JobRunState)
    /**
     * Unlike newState, each item carries its own date-time.
     */
    suspend fun newStates(jobRunId: JobRunId, items: List<JobRunStateInfo>)
    suspend fun finishStates()
}
