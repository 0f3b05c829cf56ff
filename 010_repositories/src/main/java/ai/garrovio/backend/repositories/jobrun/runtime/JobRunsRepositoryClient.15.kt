package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.util.reflect.typeInfo
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    // Posts the destinations and logs slow calls; the outcome of the request is not propagated.
    override suspend fun insertJobRunDataDestination(
        jobRunId: JobRunId,
        dataDestinations: List<DestinationNodeResult>
    ) {
        val path: String = "insertJobRunDataDestination/${jobRunId.id}"
        try {
            val url: String = "$apiUri/$path"
            try {
                // Debug logging of fast requests is switched off for this call
                val skipDebugLog: Boolean = true
                val (response: HttpResponse, duration: Duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure13(this, this, path, dataDestinations)
                    )
                }

                if (duration > 500.milliseconds) Client.logger.warn(JobRunsRepositoryClientClosure14(duration, "POST", url))
                else if (!skipDebugLog) Client.logger.debug(JobRunsRepositoryClientClosure15(duration, "POST", url))

                if (response.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $url"))
                } else {
                    val body: Unit? = response.call.bodyNullable(typeInfo<Unit?>()) as Unit?
                    if (body == null) Result.failure<Unit>(EmptyResponseException("No response from $url"))
                    else Result.success(body)
                }
            } catch (e: ClientRequestException) {
                val status: Int = e.response.status.value
                val text: String = e.response.bodyAsText()
                Result.failure<Unit>(BackendException(status, text, e))
            } catch (e: Exception) {
                Client.logger.error(e, JobRunsRepositoryClientClosure16("POST", url))
                Result.failure<Unit>(e)
            }
        } catch (e: EmptyResponseException) {
            Result.success(Unit)
        }
    }
}
