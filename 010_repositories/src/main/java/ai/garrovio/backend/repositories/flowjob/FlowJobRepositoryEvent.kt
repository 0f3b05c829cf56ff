/*
 * Serializable value holding a flow id, a name, and an optional job schedule and permissions,
 * either of which may be null.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import kotlinx.serialization.Serializable

@Serializable
data class FlowJobRepositoryEvent(
    val flowId: FlowId,
    val name: String,
    val jobSchedule: JobSchedule?,
    val permissions: Permissions?,
)
