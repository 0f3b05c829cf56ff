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

// POST and PUT request helpers: each call is timed, slow or failed requests are logged and the
// outcome is wrapped in a Result.
open class Client {

  protected companion object {
    val logger = KotlinLogging.logger {}
  }

  // ===================== POST ===================== //

  protected suspend inline fun <reified B : Any, reified T: Any> callPostOrThrow(
    path: String,
    body: B?,
  ) = callPost<B,T>(path = path, body = body)
    .getOrThrow()

  // ===================== PUT ===================== //

  protected suspend inline fun <reified B : Any, reified T: Any> callPut(
    path: String,
    body: B?,
  ): Result<T> {
    val method = "PUT"
    val apiUri = "${this.apiUri}/$path"
    return try {
      val (resp, duration) = measureTimedValue {
        withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, ClientClosure11(this, this, path, body))
      }
      val warnThreshold = 500.milliseconds
      val logOnlyWarn = true
      // Slow calls are always reported; others only when not limited to warnings
      if (duration > warnThreshold) {
        logger.warn(ClientClosure(duration, method, apiUri))
      } else if (!logOnlyWarn) {
        logger.debug(ClientClosure2(duration, method, apiUri))
      }
      val length = resp.contentLength()
      if (length == null || length != 0L) {
        val obj: T? = resp.body()
        when (obj) {
          null -> Result.failure(EmptyResponseException("No response from $apiUri"))
          else -> Result.success(obj)
        }
      } else {
        Result.failure(EmptyResponseException("No response from $apiUri"))
      }
    } catch (exp: ClientRequestException) {
      val response = exp.response
      val code = response.status.value
      val message = response.bodyAsText()
      Result.failure(BackendException(code = code, message = message, cause = exp))
    } catch (exp: Exception) {
      logger.error(exp, ClientCallClosure2(method, apiUri))
      Result.failure(exp)
    }
  }

  protected suspend inline fun <reified T: Any> callPut(path: String): Result<T> =
    callPut<Any, T>(path = path, body = null)

}
