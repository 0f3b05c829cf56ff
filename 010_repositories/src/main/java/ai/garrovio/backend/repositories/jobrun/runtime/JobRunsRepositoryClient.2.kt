package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient

class JobRunsRepositoryClient :
    IdRepositoryClient(),
    JobRunsRepository {

    // An empty response gives an empty list.
    override suspend fun getAll(): List<JobRunInfo> = callGetList(GET_ALL)

    companion object {
        private const val GET_ALL = "getAll"
    }
}
