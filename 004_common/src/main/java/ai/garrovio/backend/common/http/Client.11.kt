package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

open class Client {
    

    protected companion object {
        val logger = KotlinLogging.logger {}
    }
    
    
    //----------------------------------------------------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------------------------------------------------
    
    protected suspend fun callDeleteOrThrow(path: String) {
        val method = "DELETE"
        val url = "$apiUri/$path"
        
        // Failures are collected as a Result first and only thrown at the end
        val result: Result<Unit> = try {
            val (response, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    ClientCallDeleteOrThrowInlinedCallDeleteOrThrowClosure(this, this, path, null)
                )
            }
            
            // Fast calls are only logged when not restricted to warnings
            val warnOnly = true
            if (duration > 500.milliseconds) logger.warn(ClientClosure(duration, method, url))
            else if (!warnOnly) logger.debug(ClientClosure2(duration, method, url))
            
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $url"))
            } else {
                val body = response.body<Unit?>()
                if (body == null) Result.failure(EmptyResponseException("No response from $url"))
                else Result.success(body)
            }
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            val responseBody = e.response.bodyAsText()
            Result.failure(BackendException(statusCode = statusCode, errorMessage = responseBody, cause = e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, url))
            Result.failure(e)
        }
        
        result.getOrThrow()
    }
}
