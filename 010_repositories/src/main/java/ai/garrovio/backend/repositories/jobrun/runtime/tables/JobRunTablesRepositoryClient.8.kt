package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.getExtension
import ai.garrovio.backend.common.tools.files.getSha256
import ai.garrovio.backend.common.tools.files.getSize
import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.ktor.utils.io.ByteReadChannel
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

class JobRunTablesRepositoryClient() : IdRepositoryClient(), JobRunTablesRepository {

    private val repositoryPath = Path(clientRepository,    "jobRunTables")

    ///////////
    // Write //
    ///////////

    override suspend fun onDestinationFileStored(jobRunId: JobRunId, nodeId: NodeId, file: Path) {
        sendFileStream("sendFile/${jobRunId.id}/${nodeId.id}", ByteReadChannel(file.source()), file.getSha256(), file.getSize(), JobRunTablesRepositoryClientOnDestinationFileStoredClosure2())
    }

    ///////////
    // Check //
    ///////////

    override suspend fun checkFilePath(jobRunId: JobRunId, nodeId: NodeId, path: String): String {
        val oldPath = Path(path)
        if (oldPath.exists()) return path
        val newPath = Path(repositoryPath,  "${jobRunId.id}.${nodeId.id}.${oldPath.getExtension()}")
        if (!newPath.exists()) {
            // Download the missing file into the local repository, logging slow transfers
            val logger = Client.logger
            val warnThreshold = 100.toDuration(DurationUnit.MILLISECONDS)
            val quiet = true
            val (_, duration) = TimeSource.Monotonic.measureTimedValue {
                val content = getFile("getFile", "${jobRunId.id}/${nodeId.id}")
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, JobRunTablesRepositoryClientCheckFilePathClosure3x1(newPath, content))
            }
            if (duration > warnThreshold) {
                logger.warn(JobRunTablesRepositoryClientClosure(duration, jobRunId, nodeId))
            } else if (!quiet) {
                logger.debug(JobRunTablesRepositoryClientClosure2(duration, jobRunId, nodeId))
            }
        }
        return newPath.toString()
    }

    override fun FetchId.toStr(): String {
        return id
    }

}
