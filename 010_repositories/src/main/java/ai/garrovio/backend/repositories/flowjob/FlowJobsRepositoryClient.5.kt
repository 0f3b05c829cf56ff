package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId

class FlowJobsRepositoryClient(
) : IdRepositoryClient(), FlowJobsRepository {

    override suspend fun create(
        flowId: FlowId,
        name: String,
        jobSchedule: JobSchedule?,
        permissions: Permissions?
    ): FlowJobId {
        val path = "create"
        val body = FlowJobRepositoryEvent(
            flowId,
            name,
            jobSchedule,
            permissions,
        )
        return callPostOrThrow(path, body)
    }
}
