package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.HttpClient

class JobRunsRepositoryClient(
  httpClient: HttpClient,
  serverUri: String,
) : IdRepositoryClient(httpClient, serverUri), JobRunsRepository {

  override suspend fun getState(jobRunId: JobRunId): JobRunState =
    callGetOrThrow("getState/${jobRunId.id}")
}
