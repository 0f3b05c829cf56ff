package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import io.ktor.client.HttpClient
import kotlinx.io.files.Path
import kotlin.reflect.typeOf

class JobRunTablesRepositoryClient(
    dbDataPath: Path,
    client: HttpClient
) : IdRepositoryClient(client, typeOf<JobRunTableInfo>()), JobRunTablesRepository {
    private val repositoryPath: Path = Path(dbDataPath, "jobRunTables")
}
