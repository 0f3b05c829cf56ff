package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.ExperimentalTime
import kotlin.time.measureTimedValue

@OptIn(ExperimentalTime::class)
class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    /**
     * Requests the SQL logs of a job run, times the request, and throws when the
     * request fails or the response is empty.
     */
    override suspend fun getSqlLogs(jobRunId: JobRunId): List<String> {
        val urlPath = "getSqlLogs/${jobRunId.id}"
        val method = "GET"
        val fullUrl = "$apiUri/$urlPath"
        return run request@{
            try {
                val (response, duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure(this, this, urlPath, null)
                    )
                }

                val timeThreshold = 500.milliseconds
                // Slow requests are always reported; fast ones only when not restricted to warnings
                val warnOnly = true

                if (duration > timeThreshold) {
                    Client.logger.warn(JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure2(duration, method, fullUrl))
                } else if (!warnOnly) {
                    Client.logger.debug(JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure3(duration, method, fullUrl))
                }

                if (response.contentLength() == 0L) {
                    return@request Result.failure(EmptyResponseException("No response from $fullUrl"))
                }

                val result = response.body<List<String>?>() ?: return@request Result.failure(
                    EmptyResponseException("No response from $fullUrl")
                )

                Result.success(result)
            } catch (e: ClientRequestException) {
                val statusCode = e.response.status.value
                val errorMessage = e.response.bodyAsText()
                Result.failure(BackendException(statusCode, errorMessage, e))
            } catch (e: Exception) {
                Client.logger.error(e, JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure4(method, fullUrl))
                Result.failure(e)
            }
        }.getOrThrow()
    }

}
