package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference

class JobRunTablesRepositoryClient : IdRepositoryClient(), JobRunTablesRepository {
    // An empty response from the backend yields null; request failures are rethrown.
    override suspend fun getJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo? =
        callNullableGetOrThrow<JobRunTableInfo>(
            "getJobRunTable/${tableReference.jobRunId.id}/${tableReference.nodeId.id}"
        )
}
