/*
 * Builds, only when invoked, a text saying the file for a job run and node was loaded.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import kotlin.time.Duration

class JobRunTablesRepositoryClientClosure2(
    private val duration: Duration,
    private val jobRunId: JobRunId,
    private val nodeId: NodeId
) : Function0<Any> {
    override fun invoke(): Any {
        // Only the id fields go into the text, and the duration ends it in its own string form.
        return "File for job " + jobRunId.id + " node " +
                nodeId.id + " was loaded: " + duration
    }
}
