package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.FileLinkId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

class FileLinksRepositoryClient : IdRepositoryClient<FileLinkId, FileLinkInfo>(), FileLinksRepository {

    // Posts a local file link to the backend, logs how long the call took and
    // returns the created id, throwing if the call failed.
    override suspend fun createItem(fileLink: LocalFileLinkInfo): FileLinkId {
        val path = "createItem"
        val method = "POST"
        val apiUri = "${this.apiUri}/${path}"
        val result: Result<FileLinkId> = try {
            val (httpResponse, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure(this, this, path, fileLink)
                )
            }
            // Fast calls are only logged when not restricted to slow ones
            val logOnlySlowCalls = true
            if (duration > 500.milliseconds) {
                Client.logger.warn(
                    FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure2(duration, method, apiUri)
                )
            } else if (!logOnlySlowCalls) {
                Client.logger.debug(
                    FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure3(duration, method, apiUri)
                )
            }
            if (httpResponse.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                httpResponse.body<FileLinkId?>()?.let(Result.Companion::success)
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (exception: ClientRequestException) {
            val statusCode = exception.response.status.value
            val body = exception.response.bodyAsText()
            Result.failure(BackendException(statusCode, body, exception))
        } catch (exception: Exception) {
            Client.logger.error(
                exception,
                FileLinksRepositoryClientCreateItemInlinedCallPostOrThrowClosure4(method, apiUri)
            )
            Result.failure(exception)
        }
        return result.getOrThrow()
    }
}
