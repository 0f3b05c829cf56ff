package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration

class JobRunsRepositoryClient(
    apiUri: String,
    timeout: Duration?
) : IdRepositoryClient(
    apiUri = "$apiUri/$apiRoot",
    timeout = timeout
),
    JobRunsRepository {

    // Posts the new state of a job run to the server, times the call, logs the duration and
    // turns the response into a result; an empty response counts as success.
    override suspend fun newState(
        jobRunId: JobRunId,
        newState: JobRunState
    ) {
        val path = "newState/${jobRunId.id}"
        try {
            val method = "POST"
            val requestUri = "$apiUri/$path"
            @Suppress("UNUSED_VARIABLE")
            val result: Result<Unit> = try {
                val logger = clientCompanion().logger
                val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
                // Short calls are not logged at debug level.
                val warnOnly = true
                val (response, duration) = TimeSource.Monotonic.measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure17(this, this, path, newState)
                    )
                }
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure18(duration, method, requestUri))
                } else if (!warnOnly) {
                    logger.debug(JobRunsRepositoryClientClosure19(duration, method, requestUri))
                }
                if (response.contentLength() == 0L) {
                    Result.failure(EmptyResponseException("No response from $requestUri"))
                } else {
                    val body = response.body<Unit?>()
                    if (body == null) {
                        Result.failure(EmptyResponseException("No response from $requestUri"))
                    } else {
                        Result.success(body)
                    }
                }
            } catch (e: ClientRequestException) {
                val response = e.response
                val status = response.status.value
                Result.failure(BackendException(status, response.bodyAsText(), e))
            } catch (e: Exception) {
                clientCompanion().logger.error(e, JobRunsRepositoryClientClosure20(method, requestUri))
                Result.failure(e)
            }
        } catch (e: EmptyResponseException) {
            Result.success(Unit)
        }
    }

    companion object : Client.Companion {

        val apiRoot: String get() = JobRunsRepository.root.replace('.', '/')

        override fun buildFromEnvironment(timeout: Duration?): JobRunsRepositoryClient =
            JobRunsRepositoryClient(apiUri = apiUri(), timeout = timeout)
    }
}
