package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.JobRunId

public class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    // Posts the job run state items to the backend; a failed request is thrown.
    override suspend fun newStates(
        jobRunId: JobRunId,
        items: List<JobRunStateInfo>,
    ): Unit = callPostOrThrow<Unit>("newStates/${jobRunId.id}", items)
}
