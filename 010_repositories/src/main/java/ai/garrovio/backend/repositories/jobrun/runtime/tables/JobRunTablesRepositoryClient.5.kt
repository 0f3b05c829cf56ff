package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.backend.repositories.jobrun.JobRunTablesRepository
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.graph.tableData.FetchId
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.util.reflect.typeInfo
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

// The getFetchId request: it calls the service, times the call, logs slow calls and maps the
// outcome to a Result that is then unwrapped.
class JobRunTablesRepositoryClient : IdRepositoryClient(), JobRunTablesRepository {

    override suspend fun getFetchId(userTableId: Int): FetchId {
        val path = "getFetchId/$userTableId"
        val method = "GET"
        val apiUri = this.apiUri.plus("/").plus(path)
        val result: Result<FetchId> = try {
            val logger = Client.logger
            val slowRequestThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            // When set, fast requests are not logged at debug level.
            val warnOnly = true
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
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                val fetchId = response.call.bodyNullable(typeInfo<FetchId?>()) as FetchId?
                fetchId?.let(Result.Companion::success) ?: Result.failure(
                    EmptyResponseException("No response from $apiUri"),
                )
            }
        } catch (e: ClientRequestException) {
            Result.failure(
                BackendException(
                    e.response.status.value,
                    e.response.bodyAsText(),
                    e,
                ),
            )
        } catch (e: Exception) {
            Client.logger.error(e, JobRunTablesRepositoryClientClosure6(method, apiUri))
            Result.failure(e)
        }
        return result.getOrThrow()
    }
}
