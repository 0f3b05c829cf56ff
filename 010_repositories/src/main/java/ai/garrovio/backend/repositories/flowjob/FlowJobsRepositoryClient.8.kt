package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.FlowJobId
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.util.reflect.typeInfo
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext

class FlowJobsRepositoryClient: IdRepositoryClient(), FlowJobsRepository {

    override suspend fun resetApiKey(flowJobId: FlowJobId) {
        val method = "DELETE"
        val path = "resetApiKey/${flowJobId.id}"
        val body: Any? = null
        val url = "$apiUri/$path"
        // The outcome is only built as a Result; it is not passed on to the caller.
        val result: Result<Unit> = try {
            val logger = Client.logger
            // Requests are only logged when slow, never at debug level.
            val quiet = true
            val startTime = TimeSource.Monotonic.markNow()
            val response =
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    FlowJobsRepositoryClientClosure(this, this, path, body)
                )
            val requestTime = startTime.elapsedNow()
            if (requestTime > 500.milliseconds) {
                logger.warn(FlowJobsRepositoryClientClosure2(requestTime, method, url))
            } else if (!quiet) {
                logger.debug(FlowJobsRepositoryClientClosure3(requestTime, method, url))
            }
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $url"))
            } else {
                val value = response.call.bodyNullable(typeInfo<Unit?>()) as Unit?
                if (value == null) {
                    Result.failure(EmptyResponseException("No response from $url"))
                } else {
                    Result.success(value)
                }
            }
        } catch (e: ClientRequestException) {
            Result.failure(
                BackendException(
                    statusCode = e.response.status.value,
                    responseBody = e.response.bodyAsText(),
                    cause = e
                )
            )
        } catch (e: Exception) {
            Client.logger.error(e, FlowJobsRepositoryClientClosure4(method, url))
            Result.failure(e)
        }
    }

    protected override fun FlowJobId.toStr(): String =
        id.toString()
}
