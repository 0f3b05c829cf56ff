/*
 * Serializable data class pairing a job run id with a node id; equality compares both fields.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId

import kotlinx.serialization.Serializable

@Serializable
public data class JobRunTableReference(
    public val jobRunId: JobRunId,
    public val nodeId: NodeId,
)
