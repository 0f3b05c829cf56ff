package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.FlowId
import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {

    // Sends a DELETE request for the flow, times it and logs slow calls.
    // Failures are logged or wrapped into a Result that is not passed back to the caller.
    override suspend fun deleteFlow(flowId: FlowId
    ) {
        val path = "deleteFlow/" + flowId.id
        val body: Any? = null
        val method = "DELETE"
        val apiUri = this.apiUri + "/" + path
        try {
            val logger: KLogger = Client.logger
            val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            // Suppresses the debug log for requests below the threshold
            val quiet = true
            val mark = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                FlowsRepositoryClientClosure(this, this, path, body)
            )
            val duration = mark.elapsedNow()
            if (duration > warnThreshold) {
                logger.warn(FlowsRepositoryClientClosure2(duration, method, apiUri))
            } else if (!quiet) {
                logger.debug(FlowsRepositoryClientClosure3(duration, method, apiUri))
            }
            if (response.contentLength() == 0L) {
                Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
            } else {
                val result = response.body<Unit?>()
                if (result == null) {
                    Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                } else {
                    Result.success(result)
                }
            }
        } catch (e: ClientRequestException) {
            val response = e.response
            val status = response.status.value
            Result.failure<Unit>(BackendException(status, response.bodyAsText(), e))
        } catch (e: Exception) {
            Client.logger.error(e, FlowsRepositoryClientClosure4(method, apiUri))
            Result.failure<Unit>(e)
        }
    }

}
