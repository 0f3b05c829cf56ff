package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    // Posts one log entry to a job run and records how long the request took.
    // Failures end up in a Result that is not passed on to the caller.
    override suspend fun appendLog(jobRunId: JobRunId, logEntry: String) {
        try {
            val path = "appendLog/${jobRunId.id}"
            val method = "POST"
            val apiUri = "${this.apiUri}/$path"
            try {
                val warnThreshold = 500.milliseconds
                // When set, requests below the warn threshold are not logged at debug level.
                val skipDebugLog = true
                val (value, duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure9(this, this, path, logEntry)
                    )
                }
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure10(duration, method, apiUri))
                } else if (!skipDebugLog) {
                    logger.debug(JobRunsRepositoryClientClosure11(duration, method, apiUri))
                }

                if (value.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                } else {
                    val body = value.body<Unit?>()
                    if (body == null) {
                        Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                    } else {
                        Result.success(body)
                    }
                }
            } catch (e: ClientRequestException) {
                val response = e.response
                val status = response.status.value
                Result.failure<Unit>(BackendException(status, response.bodyAsText(), e))
            } catch (e: Exception) {
                logger.error(e, JobRunsRepositoryClientClosure12(method, apiUri))
                Result.failure<Unit>(e)
            }
        } catch (e: EmptyResponseException) {
            // An empty answer is accepted for an appended log entry.
            Result.success(Unit)
        }
    }
}
