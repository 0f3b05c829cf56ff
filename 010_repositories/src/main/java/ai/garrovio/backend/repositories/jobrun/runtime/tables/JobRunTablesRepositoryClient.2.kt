package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo

class JobRunTablesRepositoryClient : JobRunTablesRepository, IdRepositoryClient() {

  // An empty response from the server means there are no tables.
  override suspend fun getAll(): List<JobRunTableInfo> = try {
    callGetList<JobRunTableInfo>("getAll")
  } catch (e: EmptyResponseException) {
    emptyList()
  }

}
