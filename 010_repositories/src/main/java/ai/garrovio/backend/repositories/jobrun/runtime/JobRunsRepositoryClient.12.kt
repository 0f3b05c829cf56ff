package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.FlowJobId

public class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    // An empty response yields an empty list; other failures are rethrown.
    public override suspend fun getJobRunsByFlowJob(flowJobId: FlowJobId): List<JobRunDescriptor> =
        callGetList<JobRunDescriptor>("getJobRunsByFlowJob/${flowJobId.id}")
}
