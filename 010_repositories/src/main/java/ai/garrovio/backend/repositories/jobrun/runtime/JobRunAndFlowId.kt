/*
 * A serializable pair of a job run id and a flow version id, either of which may be null.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId

import kotlinx.serialization.Serializable

@Serializable
data class JobRunAndFlowId(
    val jobRunId: JobRunId?,
    val flowVersionId: FlowVersionId?
)
