package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.types.identifiers.JobRunId

class JobRunTablesRepositoryClient(
  apiUri: String,
) : IdRepositoryClient(apiUri), JobRunTablesRepository {

  override suspend fun getUserTableIds(
    jobRunId: JobRunId,
    nodeIdList: List<String>
  ): List<UserTableId> {
    return callGetList("getUserTableIds/${jobRunId.id}", nodeIdList)
  }
}
