/*
 * Provides an open base class for typed REST clients over a Ktor HttpClient, plus helpers that
 * derive each client's base URI from its item type. Subclasses call the protected helpers for each
 * HTTP verb. Each call helper runs its request on APP_DISPATCHERS_DELAYED_RESULT_TASK, times it,
 * logs a warning when it is slower than the threshold, and then decodes the body. All the call
 * helpers share one failure model. A 4xx ClientRequestException becomes a BackendException
 * carrying the status and body text, a zero-length or null body becomes EmptyResponseException,
 * and any other exception is logged and passed on. Result variants return these failures, OrThrow
 * variants rethrow them, and the OrNull, List and WithoutResponse variants turn
 * EmptyResponseException into null, an empty list or success.
 */
package ai.garrovio.backend.common.http

import ai.garrovio.backend.common.BackendException
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.readAvailable
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaType
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.withContext

/**
 * Request-local attribute keys, not headers; sendFileStream stores the upload size and SHA-256
 * digest under them, where client plugins can read them.
 */
val fileSizeAttribute = AttributeKey<Long>("X-File-Length")
val fileSha256Attribute = AttributeKey<String>("X-File-Sha-256")
const val apiV1PathPrefix = "/api/v1"

/**
 * Prefixes a name with the Repository segment, e.g. "Item" becomes "Repository/Item".
 */
fun String.getApiPath(): String {
    return "Repository/$this"
}

/**
 * Uses the text after the last dot of the Java type name: "a.b.Item" yields "Item", then
 * "Repository/Item".
 */
fun KType.getApiPath(): String {
    val className = javaType.typeName
    return className.substring(className.lastIndexOf(".") + 1).getApiPath()
}

/**
 * Drops only one leading slash: "/x" becomes "x", and "//x" becomes "/x".
 */
fun String.getUri(): String {
    return if (startsWith("/")) substring(1) else this
}

/**
 * Subclasses pass the item type whose simple name picks the endpoint; apiPrefix needs a leading
 * slash and no trailing one, because apiUri joins it to the path with a single slash.
 */
open class Client(
    val client: HttpClient,
    itemType: KType,
    apiPrefix: String = "/api/v1",
) {

    /**
     * WARN_THRESHOLD_MS and LOG_ONLY_WARNINGS are read by some helpers, while others declare their
     * own local 500 ms threshold and flag.
     */
    protected companion object {
        val logger: KLogger = KotlinLogging.logger {}
        private const val MAXIMUM_BUFFER_SIZE = 1 * 1024 * 1024
        /**
         * Applies only to sendFileStream uploads; the other helpers set no timeout of their own.
         */
        private val SEND_FILE_REQUEST_TIMEOUT = 15.minutes

        const val WARN_THRESHOLD_MS = 500

        /**
         * While this is true, calls under the warning threshold are not logged at debug level, so
         * only slow calls appear in the log.
         */
        const val LOG_ONLY_WARNINGS = true
    }

    /**
     * Example: for item type a.b.Item with the default prefix, this is "/api/v1/Repository/Item";
     * every helper appends "/path" to it.
     */
    val apiUri: String = "${apiPrefix}/${itemType.getApiPath().getUri()}"

    /**
     * Generic core used by callGet. callMethod issues the request on the HttpClient, and the
     * response is decoded as the reified T.
     */
    protected suspend inline fun <reified T> call(
        method: String,
        apiUri: String,
        noinline callMethod: suspend HttpClient.() -> HttpResponse,
    ): Result<T> {
        try {
            // Calls slower than this threshold are logged as warnings; faster ones are not logged.
            val slowCallDuration = 500.milliseconds
            val logOnlyWarn = true
            // The measured duration includes the dispatcher switch as well as the request round
            // trip.
            val (response, duration) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, ClientCallResponseClosure2x1(callMethod, this))
            }
            when {
                duration > slowCallDuration -> logger.warn(ClientClosure(duration, method, apiUri))
                logOnlyWarn        -> Unit
                else            -> logger.debug(ClientClosure2(duration, method, apiUri))
            }
            // A declared length of 0 counts as empty without decoding. A missing length, as with a
            // chunked reply, goes on to decoding, where a null body is also reported as empty.
            return if (null != response.contentLength() && response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response
                    .body<T?>()
                    ?.let {
                        Result.success(it)
                    }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (cause: ClientRequestException) {
            // Ktor raises ClientRequestException for 4xx responses. The status code and raw body
            // text go into BackendException, with the original as cause, and nothing is logged
            // here.
            return Result.failure(BackendException(cause.response.status.value, cause.response.bodyAsText(), cause))
        } catch (cause: Exception) {
            // Any other failure, such as a network or decoding error, is logged with the method
            // and URI and returned as it is.
            logger.error(cause, ClientCallClosure2(method, apiUri))
            return Result.failure(cause)
        }
    }

    /**
     * Sends the body with a GET to apiUri/path; e.g. path "42" gives "/api/v1/Repository/Item/42".
     */
    protected suspend inline fun <reified B, reified T> callGet(path: String, body: B): Result<T> =
        call("GET", "$apiUri/$path") {
            get("$apiUri/$path") {
                setBody(body)
            }
        }

    /**
     * Rethrows whatever failure callGet produced: BackendException, EmptyResponseException or the
     * original exception.
     */
    protected suspend inline fun <reified B, reified T> callGetOrThrow(path: String, body: B): T =
        callGet<B, T>(path, body).getOrThrow()

    //region get

    //region callGetOrThrow

    protected suspend inline fun <reified T> callGetOrThrow(
        path: String,
    ): T {
        // Same flow as call, inlined for a GET without a body; the final getOrThrow turns every
        // failure, including an empty response, into a thrown exception.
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

            // No null check is needed here: a null contentLength is simply not 0L, so the body is
            // decoded.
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
    
    /**
     * Like callGetOrThrow but with an optional body. An empty or null response yields null, while
     * BackendException and other failures still propagate.
     */
    protected suspend inline fun <B, reified T> callNullableGetOrThrow(
        path: String,
        body: B? = null
    ): T? {
        
        val method = "GET"
        val requestUri = "$apiUri/$path"
        
        return try {
            
            // The inner try builds the Result exactly as in callGetOrThrow; the outer try catches
            // the EmptyResponseException that getOrThrow rethrows.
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
            // Only the empty case maps to null; a response that decodes to a value is always
            // returned.
            null
        }
    }
    
    //endregion

    //endregion


    // GET without a request body; an empty response yields null.
    protected suspend inline fun <reified T> callNullableGetOrThrow(
        path: String
    ): T? = callNullableGetOrThrow<Any?, T>(path, null)

    // GET returning a list; an empty response yields an empty list.
    protected suspend inline fun <reified B : Any?, reified T> callGetList(
        path: String,
        body: B,
    ): List<T> = try {
        // callGetOrThrow rethrows an EmptyResponseException held in the Result, and the catch
        // turns it into an empty list, e.g. for a 200 with Content-Length: 0.
        callGetOrThrow<B, List<T>>(path, body)
    } catch (e: EmptyResponseException) {
        emptyList()
    }

    protected suspend inline fun <reified T> callGetList(path: String): List<T> {
        val method = "GET"
        // Shadows the property with the full request URI for logging and messages; the closure
        // still receives the bare path.
        val apiUri = "${this.apiUri}/$path"
        // Empty bodies are reported as EmptyResponseException failures, not thrown
        val result: Result<List<T>> = try {
            // A monotonic mark is used, so changes to the wall clock cannot skew the measured
            // duration.
            val start = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ClientCallGetListInlinedCallGetListClosure(this, this, path, null)
            )
            val duration = start.elapsedNow()
            if (duration > WARN_THRESHOLD_MS.milliseconds) {
                logger.warn(ClientClosure(duration, method, apiUri))
            } else if (!LOG_ONLY_WARNINGS) {
                logger.debug(ClientClosure2(duration, method, apiUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response.body<List<T>?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, apiUri))
            Result.failure(e)
        }
        // Empty results become an empty list; 4xx and other failures are rethrown.
        return try {
            result.getOrThrow()
        } catch (e: EmptyResponseException) {
            emptyList()
        }
    }

    /**
     * Returns the outcome as a Result and does not throw on request or decoding exceptions;
     * callPostOrThrow is the throwing form.
     */
    protected suspend inline fun <reified B, reified T> callPost(
        path: String,
        body: B
    ): Result<T> {
        val method = "POST"
        val apiUri = "${this.apiUri}/$path"
        return try {
            val start = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ClientClosure8(this, this, path, body)
            )
            val duration = start.elapsedNow()
            if (duration > WARN_THRESHOLD_MS.milliseconds) {
                logger.warn(ClientClosure(duration, method, apiUri))
            } else if (!LOG_ONLY_WARNINGS) {
                logger.debug(ClientClosure2(duration, method, apiUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response.body<T?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, apiUri))
            Result.failure(e)
        }
    }

    /**
     * Follows the same outcome mapping as callPost with the body read as Unit, up to the final
     * conversion below.
     */
    protected suspend inline fun <reified B> callPostWithoutResponse(
        path: String,
        body: B
    ): Result<Unit> {
        val method = "POST"
        val apiUri = "${this.apiUri}/$path"
        val result: Result<Unit> = try {
            val start = TimeSource.Monotonic.markNow()
            val response: HttpResponse = withContext(
                APP_DISPATCHERS_DELAYED_RESULT_TASK,
                ClientClosure10(this, this, path, body)
            )
            val duration = start.elapsedNow()
            if (duration > WARN_THRESHOLD_MS.milliseconds) {
                logger.warn(ClientClosure(duration, method, apiUri))
            } else if (!LOG_ONLY_WARNINGS) {
                logger.debug(ClientClosure2(duration, method, apiUri))
            }

            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                response.body<Unit?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, apiUri))
            Result.failure(e)
        }
        // No response body is expected here, so an empty one counts as success
        return if (result.exceptionOrNull() is EmptyResponseException) Result.success(Unit) else result
    }

  // ===================== POST ===================== //

  protected suspend inline fun <reified B : Any, reified T: Any> callPostOrThrow(
    path: String,
    body: B?,
  ) = callPost<B?,T>(path = path, body = body)
    .getOrThrow()

  // ===================== PUT ===================== //

  protected suspend inline fun <reified B, reified T> callPut(
    path: String,
    body: B?,
  ): Result<T> {
    // Same contract as callPost, for PUT. The body is nullable, so callPut(path) can send none.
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
      // The reverse form of the empty check used elsewhere: the body is decoded unless the server
      // declared a length of 0.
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
      Result.failure(BackendException(errorCode = code, errorMessage = message, cause = exp))
    } catch (exp: Exception) {
      logger.error(exp, ClientCallClosure2(method, apiUri))
      Result.failure(exp)
    }
  }

  /**
   * Bodyless PUT; passes B = Any with a null body.
   */
  protected suspend inline fun <reified T: Any> callPut(path: String): Result<T> =
    callPut<Any, T>(path = path, body = null)


    /**
     * Rethrows BackendException, EmptyResponseException or the underlying exception from callPut.
     */
    protected suspend inline fun <reified B, reified T> callPutOrThrow(
        path: String,
        body: B,
    ): T =
        callPut<B, T>(path, body).getOrThrow()

    /**
     * Unit? only fills the body type parameter; null is what is sent.
     */
    protected suspend inline fun <reified T> callPutOrThrow(
        path: String,
    ): T =
        callPutOrThrow<Unit?, T>(path, null)

    // An empty response body counts as success here.
    protected suspend inline fun <reified B> callPutWithoutResponse(
        path: String,
        body: B,
    ): Result<Unit> = try {
        // callPut returns EmptyResponseException as a failure value, so it becomes success inside
        // this let.
        callPut<B, Unit>(path, body).let { result ->
            if (result.exceptionOrNull() is EmptyResponseException) Result.success(Unit) else result
        }
    } catch (_: EmptyResponseException) {
        Result.success(Unit)
    }

    // An empty response yields null instead of an exception
    protected suspend inline fun <reified B, reified T> callPutOrNull(path: String, body: B): T? =
        try {
            // Only the empty case becomes null; BackendException and other failures propagate.
            callPutOrThrow<B, T>(path, body)
        } catch (_: EmptyResponseException) {
            null
        }

    //TODO maybe add configureReques: HttpRequestBuilder.() -> Unit = {}
    protected suspend inline fun <reified T> callPutOrNull(path: String): T? =
        try {
            callPutOrThrow<Any?, T>(path, null)
        } catch (_: EmptyResponseException) {
            null
        }

    //TODO maybe add configureReques: HttpRequestBuilder.() -> Unit = {}
    protected suspend fun <B> callDelete(path: String, body: B): Result<Unit> {
        // Not inline, so B is not reified; the body is handed to ClientClosure3 together with the
        // path, and logging uses plain string messages.
        val method = "DELETE"
        val apiUri = "$apiUri/$path"
        return try {
            val (response, duration) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                    // ClientClosure3 is invoked with the withContext coroutine scope as its
                    // argument, and its return value is used as the response.
                    ClientClosure3(this@Client, this@Client, path, body)(this)
                }
            }
            // Only slow calls are logged
            when {
                duration > 500.milliseconds -> logger.warn { "$method $apiUri took $duration" }
            }
            // Returns from inside the try, so the catch blocks still cover decoding errors.
            return if (response.contentLength() != 0L) {
                response.body<Unit?>()?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e) { "$method $apiUri failed" }
            Result.failure(e)
        }
    }

    // Sends a DELETE to the API path; slow requests are logged, HTTP client errors become BackendException.
    protected suspend inline fun callDelete(path: String): Result<Unit> {
        // Inline DELETE without a body. Success needs a non-empty body decodable as Unit;
        // otherwise the failure is EmptyResponseException.
        val method = "DELETE"
        val requestUri = "$apiUri/$path"
        return try {
            val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
            val logOnlyWarn = true
            val (returnValue, duration) = measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK, ClientClosure4(this, this, path, null))
            }
            if (duration > warnThreshold) {
                logger.warn(ClientClosure(duration, method, requestUri))
            } else if (!logOnlyWarn) {
                logger.debug(ClientClosure2(duration, method, requestUri))
            }
            val response = returnValue
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $requestUri"))
            } else {
                val body = response.body<Unit?>()
                if (body == null) {
                    Result.failure(EmptyResponseException("No response from $requestUri"))
                } else {
                    Result.success(body)
                }
            }
        } catch (e: ClientRequestException) {
            val response = e.response
            Result.failure(BackendException(response.status.value, response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, requestUri))
            Result.failure(e)
        }
    }

    // Sends a DELETE request, logs slow round trips and errors, and throws on any failure.
    protected suspend inline fun <reified B : Any> callDeleteOrThrow(
        path: String,
        body: B
    ) {
        // Builds the request directly instead of through a closure, sending the body with a JSON
        // content type.
        val method = "DELETE"
        val apiUri = "${this.apiUri}/$path"
        val warnThreshold = 500.milliseconds
        val logOnlyWarn = true

        val result: Result<Unit> = try {
            // The TimedValue is destructured in also for logging, and .value then yields the
            // response.
            val response = TimeSource.Monotonic.measureTimedValue {
                withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
                    client.delete("${this@Client.apiUri}/$path") {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                }
            }.also { (_, duration) ->
                if (duration > warnThreshold) {
                    // The duration is printed in milliseconds with two decimals, e.g. "612.34ms".
                    logger.warn { "Round trip request in: ${duration.toString(DurationUnit.MILLISECONDS, 2)} for $method $apiUri" }
                } else if (!logOnlyWarn) {
                    logger.debug { "Round trip request in: ${duration.toString(DurationUnit.MILLISECONDS, 2)} for $method $apiUri" }
                }
            }.value

            // A response that declares an empty body counts as no response at all
            if (response.contentLength() != 0L) {
                response.body<Unit?>()
                    ?.let { Result.success(it) }
                    ?: Result.failure(EmptyResponseException("No response from $apiUri"))
            } else {
                Result.failure(EmptyResponseException("No response from $apiUri"))
            }
        } catch (e: ClientRequestException) {
            Result.failure(BackendException(e.response.status.value, e.response.bodyAsText(), e))
        } catch (e: Exception) {
            logger.error(e) { "Error on $method $apiUri" }
            Result.failure(e)
        }

        // Throws every failure, including EmptyResponseException when a DELETE is answered with an
        // empty body.
        result.getOrThrow()
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------------------------------------------------
    
    protected suspend fun callDeleteOrThrow(path: String) {
        // Non-inline, bodyless counterpart of callDeleteOrThrow(path, body); it goes through
        // ClientCallDeleteOrThrowInlinedCallDeleteOrThrowClosure instead of building the request
        // here.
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
            Result.failure(BackendException(errorCode = statusCode, errorMessage = responseBody, cause = e))
        } catch (e: Exception) {
            logger.error(e, ClientCallClosure2(method, url))
            Result.failure(e)
        }
        
        result.getOrThrow()
    }

    /**
     * Reads the whole body into memory with no timing, logging or error mapping, so Ktor's
     * exceptions reach the caller. Example: path "files" and params "a.pdf" give
     * apiUri/files/a.pdf.
     */
    protected suspend fun getFile(path: String, params: String): ByteArray = client.get(
        urlString = "$apiUri/$path/$params"
    ) {
        contentType(ContentType.Any)
    }.readRawBytes()

    /**
     * Streams the body to consumer in chunks of up to 1 MiB. The same buffer is reused on every
     * read, so consumer must use or copy bytes 0 until count before it returns.
     */
    protected suspend fun HttpResponse.readBytes(consumer: suspend (ByteArray, Int) -> Unit) {
        val channel = body<ByteReadChannel>()

        val bufferSize = 1024 * 1024

        val buffer = ByteArray(bufferSize)
        while (true) {

            // readAvailable returns -1 once the channel is closed and drained, which ends the
            // loop.
            val currentRead = channel.readAvailable(buffer, 0, buffer.size)
            if (currentRead > 0) {
                consumer(buffer, currentRead)
            } else break
        }
    }

    // Streams a file upload, reporting progress and logging how long the request took.
    @OptIn(InternalAPI::class)
    protected suspend fun sendFileStream(
        name: String,
        byteReadChannel: ByteReadChannel,
        fileSha256: String,
        fileSize: Long,
        progressInformer: suspend (Int) -> Unit,
    ) {
        // Half a percent of the file. The progress listener adds it so that percentages round to
        // the nearest value instead of down.
        val fileSizePercentFix = fileSize / 200
        // Measured over the whole upload and response, against a tighter threshold than the 500 ms
        // the other helpers use.
        val warnThreshold = 100.milliseconds
        // Fixed to false, so fast uploads are never logged at debug level.
        val healthCheckSuccessDebugLog = false

        val markNow = TimeSource.Monotonic.markNow()
        logger.info { "sending file stream: $apiUri/$name" }

        val urlString = "$apiUri/$name"

        val httpRequestBuilder = HttpRequestBuilder().apply {
            this.method = HttpMethod.Post
            this.url(urlString)
            this.attributes.put(fileSizeAttribute, fileSize)
            this.attributes.put(fileSha256Attribute, fileSha256)
            this.timeout {
                // Allows the request 15 minutes, which covers the whole streamed upload.
                requestTimeoutMillis = SEND_FILE_REQUEST_TIMEOUT.inWholeMilliseconds
            }
            // The channel is read as the request body, so this call consumes it.
            setBody(byteReadChannel)
            this.onUpload(
                listener = ClientSendFileStreamClosure3x2x2(
                    fileSizePercentFix,
                    fileSize,
                    progressInformer
                )
            )
        }
        // Constructing HttpStatement directly is marked InternalAPI in Ktor, which is what the
        // OptIn above covers.
        val statement = HttpStatement(httpRequestBuilder, client)
        // Waits for the response and reads it as Unit. There is no catch, so upload or response
        // errors are thrown to the caller.
        statement.execute().body<Unit>()

        val duration = markNow.elapsedNow()
        if (duration > warnThreshold) {
            logger.warn(ClientClosure15(duration, this, name))
        } else if (healthCheckSuccessDebugLog) {
            logger.debug(ClientClosure16(duration, this, name))
        }
    }

}
