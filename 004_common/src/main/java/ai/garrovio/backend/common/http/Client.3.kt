package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

open class Client(
    val apiUri: String,
) {

    protected companion object {

        val logger = KotlinLogging.logger("Client")
    }

    //region get

    //region callGetOrThrow

    protected suspend inline fun <reified T> callGetOrThrow(
        path: String,
    ): T {
        val method = "GET"
        val requestUri = "$apiUri/$path"

        // Empty responses become a failed result instead of being thrown inside the try,
        // so they are not logged as errors.
        val result: Result<T> = try {

            val (response, duration) = measureTimedValue {
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    ClientCallGetOrThrowInlinedCallGetOrThrowClosure(this, this, path, null),
                )
            }

            val slowDurationThreshold = 500.milliseconds
            val logOnlyWarn = true
            if (duration > slowDurationThreshold) {
                logger.warn(ClientClosure(duration, method, requestUri))
            } else if (!logOnlyWarn) {
                logger.debug(ClientClosure2(duration, method, requestUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $requestUri"))
            } else {
                val responseBody = response.body<T?>()
                if (responseBody == null) Result.failure(EmptyResponseException("No response from $requestUri"))
                else Result.success(responseBody)
            }

        } catch (e: ClientRequestException) {
            val status = e.response.status.value
            val body = e.response.bodyAsText()
            Result.failure(BackendException(status, body, e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, requestUri))
            Result.failure(e)
        }
        return result.getOrThrow()
    }
    
    protected suspend inline fun <B, reified T> callNullableGetOrThrow(
        path: String,
        body: B? = null
    ): T? {
        
        val method = "GET"
        val requestUri = "$apiUri/$path"
        
        return try {
            
            val result: Result<T> = try {
                
                val (response, duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        ClientCallNullableGetOrThrowInlinedCallGetOrThrowClosure(this, this, path, body),
                    )
                }
                
                val slowDurationThreshold = 500.milliseconds
                val logOnlyWarn = true
                if (duration > slowDurationThreshold) {
                    logger.warn(ClientClosure(duration, method, requestUri))
                } else if (!logOnlyWarn) {
                    logger.debug(ClientClosure2(duration, method, requestUri))
                }
                
                if (response.contentLength() == 0L) {
                    Result.failure(EmptyResponseException("No response from $requestUri"))
                } else {
                    val responseBody = response.body<T?>()
                    if (responseBody == null) Result.failure(EmptyResponseException("No response from $requestUri"))
                    else Result.success(responseBody)
                }
            } catch (e: ClientRequestException) {
                Result.failure(
                    BackendException(
                        e.response.status.value,
                        e.response.bodyAsText(),
                        e,
                    )
                )
            } catch (e: Exception) {
                logger.error(e, ClientCallClosure2(method, requestUri))
                Result.failure(e)
            }
            result.getOrThrow()
        } catch (e: EmptyResponseException) {
            null
        }
    }
    
    //endregion

    //endregion

}
