package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.types.graph.tableData.FetchId

class JobRunTablesRepositoryClient(
    client: Client, apiRepositoryPath: String
): IdRepositoryClient(client, "jobRunTable/$apiRepositoryPath"), JobRunTablesRepository {

    // GetOrNull
    override suspend fun getOrNull(id: FetchId): JobRunTableInfo? {
        // An empty response yields null; client errors are rethrown as BackendException
        return callNullableGetOrThrow<JobRunTableInfo>("getOrNull/" + id.toStr())
    }
}
