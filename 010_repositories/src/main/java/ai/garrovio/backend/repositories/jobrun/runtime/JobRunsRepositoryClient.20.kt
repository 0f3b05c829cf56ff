package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.types.identifiers.JobRunId

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

  // Fetches the log lines of a job run; failures are logged and rethrown.
  override suspend fun getLogs(jobRunId: JobRunId): List<String> {
    val path = "getLogs/${jobRunId.id}"
    return callGetOrThrow<List<String>>(path)
  }
}
