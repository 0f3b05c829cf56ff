package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.repositories.IdRepositoryClient

public class FlowJobsRepositoryClient(baseUrl: String) : IdRepositoryClient(), FlowJobsRepository {

    override suspend fun getAll(): List<FlowJobInfo> = callGetList("getAll")
}
