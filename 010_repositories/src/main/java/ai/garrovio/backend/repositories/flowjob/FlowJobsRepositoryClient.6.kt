package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowJobId

class FlowJobsRepositoryClient(
) : IdRepositoryClient(),
    FlowJobsRepository {

    override suspend fun setSchedule(
        flowJobId: FlowJobId,
        jobSchedule: JobSchedule?,
    ) {
        val path = "setSchedule/${flowJobId.id}"

        // The request result is not passed on; an empty response counts as success.
        try {
            put<Unit>(path, jobSchedule)
        } catch (e: EmptyResponseException) {
            Result.success(Unit)
        }
    }
}
