package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

class FlowsRepositoryClient : IdRepositoryClient(), FlowsRepository {

    override suspend fun updateFlowPermissions(
        flowId: FlowId,
        permissionsDelta: PermissionsDelta
    ): UiPermissions {
        val resourceName = flowId.id
        val method = "POST"
        val path = "updateFlowPermissions/$resourceName"

        val fullUrl = "$apiUri/$path"

        val logger = Client.logger
        val warnThreshold = 500.milliseconds
        // Only slow requests are logged, fast ones are not reported at debug level
        val warnOnly = true

        val result: Result<UiPermissions> = try {
            val response = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    FlowsRepositoryClientClosure9(this, this, path, permissionsDelta)
                )
            }.let {
                if (it.duration > warnThreshold) {
                    logger.warn(FlowsRepositoryClientClosure10(it.duration, method, fullUrl))
                } else if (!warnOnly) {
                    logger.debug(FlowsRepositoryClientClosure11(it.duration, method, fullUrl))
                }
                it.value
            }
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $fullUrl"))
            } else {
                val permissions = response.body<UiPermissions?>()
                if (permissions == null) {
                    Result.failure(EmptyResponseException("No response from $fullUrl"))
                } else {
                    Result.success(permissions)
                }
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            Client.logger.error(e, FlowsRepositoryClientClosure12(method, fullUrl))
            Result.failure(e)
        }
        return result.getOrThrow()
    }

}
