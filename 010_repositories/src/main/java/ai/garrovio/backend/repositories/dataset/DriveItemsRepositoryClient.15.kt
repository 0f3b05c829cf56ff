package ai.garrovio.backend.repositories.dataset

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.DataImageId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class DriveItemsRepositoryClient : IdRepositoryClient(), DriveItemsRepository {
    override suspend fun deleteByDataImageId(dataImageId: DataImageId) {
        val m = DELETE
        val p = "deleteByDataImageId/${dataImageId.id}"
        val uri = "$apiUri/$p"
        val response = try {
            val logger = Client.logger
            val warnThreshold = 500.milliseconds
            val onlyWarnSlow = true
            // Times the request; slow calls are logged as warnings.
            val (httpResponse, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure(this, this, p, null),
                )
            }
            if (duration > warnThreshold) {
                logger.warn(DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure2(duration, m, uri))
            } else if (!onlyWarnSlow) {
                logger.debug(DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure3(duration, m, uri))
            }

            if (httpResponse.contentLength() == 0L) {
                Result.failure<Unit>(EmptyResponseException("No response from $uri"))
            } else {
                httpResponse
                    .body<Unit?>()
                    ?.let(Result.Companion::success)
                    ?: Result.failure(EmptyResponseException("No response from $uri"))
            }
        } catch (e: ClientRequestException) {
            val responseCode = e.response.status.value
            val responseText = e.response.bodyAsText()
            Result.failure(BackendException(responseCode, responseText, e))
        } catch (e: Exception) {
            Client.logger.error(e, DriveItemsRepositoryClientDeleteByDataImageIdInlinedCallDeleteOrThrowClosure4(m, uri))
            Result.failure(e)
        }

        response.getOrThrow()
    }

    companion object {
        private const val DELETE = "DELETE"
    }
}
