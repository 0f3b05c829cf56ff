package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.DataImageId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

// getNextDataImageId calls the API, times the call, warns about slow calls,
// and turns an empty or failed response into an error.
public class DriveItemsRepositoryClient(
    appConfig: AppConfig,
) : IdRepositoryClient(appConfig),
    DriveItemsRepository {

    override suspend fun getNextDataImageId(): DataImageId {
        val method = "GET"
        val path = "getNextDataImageId"
        val apiUri = "${this.apiUri}/$path"
        // Empty responses become failures without an error log; only thrown exceptions are logged.
        val result: Result<DataImageId> = try {
            val tv = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) { request(method, path, null) }
            }
            if (tv.duration > 500.milliseconds) {
                logger.warn { "$method $apiUri took ${tv.duration}" }
            }
            val response = tv.value
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                val body = response.body<DataImageId?>()
                if (body == null) {
                    Result.failure(EmptyResponseException("No response from $apiUri"))
                } else {
                    Result.success(body)
                }
            }
        } catch (ex: ClientRequestException) {
            val response = ex.response
            val status = response.status.value
            val text = response.bodyAsText()
            Result.failure(BackendException(status, text, ex))
        } catch (ex: Exception) {
            logger.error(ex) { "$method $apiUri failed" }
            Result.failure(ex)
        }
        return result.getOrThrow()
    }
}
