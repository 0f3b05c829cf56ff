package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

class JobRunsRepositoryClient : IdRepositoryClient(), JobRunsRepository {

    override suspend fun getJobRunDataDestination(jobRunId: JobRunId): List<DestinationNodeResult>? {

        val path = "getJobRunDataDestination/$jobRunId"
        val method = "GET"
        val apiUri = this.apiUri + "/$path"

        try {
            val callResult: Result<List<DestinationNodeResult>> = try {
                val result = measureTimedValue {
                    withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) { get(apiUri) }
                }
                val response = result.value

                if (result.duration > 500.milliseconds) {
                    logger.warn { "$method $apiUri took ${result.duration}" }
                }

                // An empty or missing body counts as no result
                if (response.contentLength() == 0L) {
                    Result.failure(EmptyResponseException("No response from $apiUri"))
                } else {
                    val body = response.body<List<DestinationNodeResult>?>()
                    if (body == null) {
                        Result.failure(EmptyResponseException("No response from $apiUri"))
                    } else {
                        Result.success(body)
                    }
                }
            } catch (e: ClientRequestException) {
                Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
            } catch (e: Exception) {
                logger.error(e) { "$method $apiUri failed" }
                Result.failure(e)
            }
            return callResult.getOrThrow()
        } catch (e: EmptyResponseException) {
            return null
        }
    }
}
