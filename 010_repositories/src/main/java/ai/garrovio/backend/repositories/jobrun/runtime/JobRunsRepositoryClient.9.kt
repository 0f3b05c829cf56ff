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
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {
    override suspend fun appendJobRunLogItems(
        jobRunId: JobRunId,
        items: List<String>
    ) {
        val path = "appendJobRunLogItems/${jobRunId.id}"
        try {
            val httpMethod = "POST"
            val fullUrl = "$apiUri/$path"
            try {
                val logger = Client.logger
                val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
                // Only slow requests are logged; the debug line for normal requests is switched off.
                val warnOnly = true
                val timedResponse = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure(this, this, path, items)
                    )
                }
                val (httpResponse, duration) = timedResponse
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure2(duration, httpMethod, fullUrl))
                } else if (!warnOnly) {
                    logger.debug(JobRunsRepositoryClientClosure3(duration, httpMethod, fullUrl))
                }
                if (httpResponse.contentLength() == 0L) {
                    Result.failure<Unit>(
                        EmptyResponseException("No response from $fullUrl")
                    )
                } else {
                    val value = httpResponse.body<Unit?>()
                    if (value == null) {
                        Result.failure<Unit>(
                            EmptyResponseException("No response from $fullUrl")
                        )
                    } else {
                        Result.success(value)
                    }
                }
            } catch (e: ClientRequestException) {
                val response = e.response
                Result.failure<Unit>(
                    BackendException(
                        response.status.value, response.bodyAsText(), e
                    )
                )
            } catch (e: Exception) {
                Client.logger.error(e, JobRunsRepositoryClientClosure4(httpMethod, fullUrl))
                Result.failure<Unit>(e)
            }
        } catch (e: EmptyResponseException) {
            // An empty response counts as a successful append.
            Result.success(Unit)
        }
    }

}
