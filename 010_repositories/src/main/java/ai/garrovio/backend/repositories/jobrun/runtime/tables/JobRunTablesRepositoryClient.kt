/*
 * Connects the job-run tables repository to a remote service over a Ktor HttpClient and keeps a
 * local directory of table files. Most reads and creation go through request helpers inherited
 * from IdRepositoryClient, while getFetchId does its own request, timing and error mapping inline.
 * Writes stream a stored file to the service together with its SHA-256 digest and size.
 * checkFilePath turns a path that may not exist on this machine into a local one, downloading the
 * file into the repository directory when no copy is there yet.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.backend.common.tools.files.extension
import ai.garrovio.backend.common.tools.files.sha256
import ai.garrovio.backend.common.tools.files.size
import ai.garrovio.backend.common.tools.files.source
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableInfo
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.schema.LogicalTableSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import kotlinx.io.files.Path
import kotlin.reflect.typeOf
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

class JobRunTablesRepositoryClient(
    dbDataPath: Path,
    client: HttpClient
) : IdRepositoryClient<FetchId, JobRunTableInfo>(client, typeOf<JobRunTableInfo>()), JobRunTablesRepository {
    /**
     * Directory for downloaded table files; checkFilePath names each file after its job run and
     * node inside it.
     */
    private val repositoryPath: Path = Path(dbDataPath, "jobRunTables")

    /**
     * FetchId keys go into request paths as their raw id string, so getOrNull for id "abc" calls
     * "getOrNull/abc".
     */
    override fun FetchId.toStr(): String {
        return id
    }

  // An empty response from the server means there are no tables.
  override suspend fun getAll(): List<JobRunTableInfo> = try {
    callGetList<JobRunTableInfo>("getAll")
  } catch (e: EmptyResponseException) {
    emptyList()
  }

    // GetOrNull
    override suspend fun getOrNull(id: FetchId): JobRunTableInfo? {
        // An empty response yields null; client errors are rethrown as BackendException
        return callNullableGetOrThrow<JobRunTableInfo>("getOrNull/" + id.toStr())
    }

    /**
     * The reference, schema and creation config travel together as one JobRunTableCreateEvent, and
     * the service's reply is decoded as the returned JobRunTableInfo.
     */
    override suspend fun createJobRunTable(
        tableReference: JobRunTableReference,
        schema: LogicalTableSchema,
        tableCreationConfig: TableCreationConfig,
    ): JobRunTableInfo =
        callPostOrThrow<JobRunTableCreateEvent, JobRunTableInfo>(
            "createJobRunTable",
            JobRunTableCreateEvent(tableReference, schema, tableCreationConfig),
        )

    // The getFetchId request: it calls the service, times the call, logs slow calls and maps the
    // outcome to a Result that is then unwrapped.
    override suspend fun getFetchId(userTableId: UserTableId): FetchId {
        val path = "getFetchId/${userTableId.id}"
        val method = "GET"
        // The full URI is used only in log messages and in the text of EmptyResponseException.
        val apiUri = this.apiUri.plus("/").plus(path)
        val result: Result<FetchId> = try {
            val logger = Client.logger
            // With this threshold a 620 ms call logs a warning, while a 120 ms call logs nothing
            // because warnOnly is true.
            val slowRequestThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            // When set, fast requests are not logged at debug level.
            val warnOnly = true
            // measureTimedValue returns both the response and the elapsed time, and the request
            // runs in the APP_DISPATCHERS_DELAYED_RESULT_TASK context.
            val (response, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    JobRunTablesRepositoryClientClosure3(this, this, path, null),
                )
            }
            if (duration > slowRequestThreshold) {
                logger.warn(JobRunTablesRepositoryClientClosure4(duration, method, apiUri))
            } else if (!warnOnly) {
                logger.debug(JobRunTablesRepositoryClientClosure5(duration, method, apiUri))
            }
            // Only an explicit Content-Length of 0 counts as empty here; when the length is absent
            // the body is still decoded.
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                // A body that decodes to null fails the same way as a zero-length one, so callers
                // see a single exception type for both.
                val fetchId = response.call.bodyNullable(typeInfo<FetchId?>()) as FetchId?
                fetchId?.let(Result.Companion::success) ?: Result.failure(
                    EmptyResponseException("No response from $apiUri"),
                )
            }
        } catch (e: ClientRequestException) {
            // Ktor raises ClientRequestException for 4xx replies, and this keeps the status code
            // and response text in a BackendException.
            Result.failure(
                BackendException(
                    e.response.status.value,
                    e.response.bodyAsText(),
                    e,
                ),
            )
        } catch (e: Exception) {
            // Any other failure is logged with method and URI and then passed on unchanged.
            Client.logger.error(e, JobRunTablesRepositoryClientClosure6(method, apiUri))
            Result.failure(e)
        }
        // Rethrows the failure captured above, so callers get the exception itself rather than a
        // Result.
        return result.getOrThrow()
    }

    // An empty response from the backend yields null; request failures are rethrown.
    override suspend fun getJobRunTable(tableReference: JobRunTableReference): JobRunTableInfo? =
        callNullableGetOrThrow<JobRunTableInfo>(
            "getJobRunTable/${tableReference.jobRunId.id}/${tableReference.nodeId.id}"
        )

  override suspend fun getUserTableIds(
    jobRunId: JobRunId,
    nodeIdList: List<String>
  ): List<UserTableId> {
    // The node id list is passed to the list helper along with the job-run path.
    return callGetList("getUserTableIds/${jobRunId.id}", nodeIdList)
  }

    ///////////
    // Write //
    ///////////

    override suspend fun onDestinationFileStored(jobRunId: JobRunId, nodeId: NodeId, file: Path) {
        // The file's contents are streamed from its source, and its SHA-256 digest and size are
        // sent with them.
        sendFileStream("sendFile/${jobRunId.id}/${nodeId.id}", ByteReadChannel(file.source()), file.sha256, file.size, JobRunTablesRepositoryClientOnDestinationFileStoredClosure2())
    }

    ///////////
    // Check //
    ///////////

    override suspend fun checkFilePath(jobRunId: JobRunId, nodeId: NodeId, path: String): String {
        val oldPath = Path(path)
        // A path that already exists locally is returned as given, with no request.
        if (oldPath.exists()) return path
        // For job run "r1", node "n2" and path "/tmp/x.csv", this yields "jobRunTables/r1.n2.csv"
        // under dbDataPath.
        val newPath = Path(repositoryPath,  "${jobRunId.id}.${nodeId.id}.${oldPath.extension}")
        // An existing local copy is reused without comparing it to the server's file.
        if (!newPath.exists()) {
            // Download the missing file into the local repository, logging slow transfers
            val logger = Client.logger
            // Only transfers slower than 100 ms are logged, since quiet suppresses the debug line.
            val warnThreshold = 100.toDuration(DurationUnit.MILLISECONDS)
            val quiet = true
            val (_, duration) = TimeSource.Monotonic.measureTimedValue {
                // The second argument locates the file on the service by job-run id and node id.
                val content = getFile("getFile", "${jobRunId.id}/${nodeId.id}")
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, JobRunTablesRepositoryClientCheckFilePathClosure3x1(newPath, content))
            }
            if (duration > warnThreshold) {
                logger.warn(JobRunTablesRepositoryClientClosure(duration, jobRunId, nodeId))
            } else if (!quiet) {
                logger.debug(JobRunTablesRepositoryClientClosure2(duration, jobRunId, nodeId))
            }
        }
        // The result is the local copy's path, not the path the caller passed in.
        return newPath.toString()
    }

    companion object {
        /**
         * Class-level logger; the timing and error logs above write to Client.logger instead.
         */
        internal val logger: KLogger = KotlinLogging.logger {}
    }
}
