/*
 * Maps each job-run repository operation onto an HTTP call against apiUri, with the operation name
 * plus, usually, a numeric id as the path. Simple reads and writes go through the inherited
 * helpers (callGetList, callNullableGetOrThrow, callGetOrThrow, callPostOrThrow,
 * callPostWithoutResponse). Several methods instead spell out the same request pipeline inline:
 * run the request on APP_DISPATCHERS_DELAYED_RESULT_TASK, time it, warn above 500 ms, treat a zero
 * Content-Length or a null decoded body as EmptyResponseException, turn a ClientRequestException
 * into a BackendException, and log any other exception. Some of these methods unwrap the resulting
 * Result with getOrThrow, while others leave it unused. finishStates alone hands its request to
 * the class's own coroutine scope instead of suspending on it.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.typeOf
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds the generic IdRepositoryClient to JobRunId keys and JobRunInfo values.
 * typeOf<JobRunInfo>() hands the base class a runtime KType, because the generic argument itself
 * is erased at runtime.
 */
class JobRunsRepositoryClient(client: HttpClient
) : IdRepositoryClient<JobRunId, JobRunInfo>(client, typeOf<JobRunInfo>()), JobRunsRepository {

    // Scope for the work that finishes job run states
    private val jobRunFinishCoroutineContext: CoroutineScope = buildAppDefaultCoroutineScope(
        "finishStates",
        Client.logger,
        dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK
    )

    /**
     * Ids appear in URL paths as their numeric value, so JobRunId(42) becomes "42". The inline
     * methods below write jobRunId.id straight into their templates, which yields the same text.
     */
    override fun JobRunId.toStr() = id.toString()

    // An empty response gives an empty list.
    override suspend fun getAll(): List<JobRunInfo> = callGetList(GET_ALL)

    // Timed GET on the dispatcher for delayed results; an empty response yields null
    override suspend fun getOrNull(id: JobRunId): JobRunInfo? =
        callNullableGetOrThrow<JobRunInfo>("getOrNull/${id.toStr()}")

    /**
     * The decoded String, or null, is discarded, so this call matters only for the exception
     * callNullableGetOrThrow raises when the backend rejects the request.
     */
    override suspend fun checkNoConcurrent(flowJobId: FlowJobId) {
        callNullableGetOrThrow<String>("checkNoConcurrent/${flowJobId.id}")
    }

    // Yields null when the backend answers with an empty response.
    override suspend fun getLastJobRunInfo(flowJobId: FlowJobId): JobRunInfo? =
        callNullableGetOrThrow<JobRunInfo>("getLastJobRunInfo/${flowJobId.id}")

    /**
     * Create a new job run.
     *
     * @param jobRunName Name of the job run.
     * @return Unique identifier of the newly created job run.
     */
    override suspend fun createJobRun(
        jobRunName: String,
        flowJobId: FlowJobId,
        flowVersionId: FlowVersionId,
        flowSettings: ExactFlowSettings,
        creator: JobRunCreator,
        permissions: Permissions?,
    ): JobRunId = createJobRun(
        JobRunInfo(
            id = JobRunId(0),
            flowJobId = flowJobId,
            flowVersionId = flowVersionId,
            name = jobRunName,
            createdAt = Time.utcNow(),
            flowSettings = flowSettings,
            isDeleted = false,
            creator = creator,
            permissions = permissions,
        )
    )

    // Posts the job run to the "createJobRun" endpoint and returns the id sent back.
    override suspend fun createJobRun(
        jobRunInfo: JobRunInfo,
    ): JobRunId = callPostOrThrow("createJobRun", jobRunInfo)

    /**
     * Posts the items to "createItems" and returns the id mapping from the reply.
     * An empty reply or a failed request is thrown.
     */
    override suspend fun createItems(
        items: List<JobRunInfo>
    ): Map<JobRunId, JobRunId> {
        // Execute post request.
        return callPostOrThrow<List<JobRunInfo>, Map<JobRunId, JobRunId>>("createItems", items)
    }

    // Posts the job run state items to the backend; a failed request is thrown.
    override suspend fun newStates(
        jobRunId: JobRunId,
        items: List<JobRunStateInfo>,
    ): Unit = callPostOrThrow<List<JobRunStateInfo>, Unit>("newStates/${jobRunId.id}", items)

    /**
     * Sends the log lines to appendJobRunLogItems/<id> through the inline pipeline. The Result is
     * only the value of the try expression, and the function returns Unit. A caller therefore sees
     * neither success nor failure, and only the error log at the generic catch leaves a trace.
     */
    override suspend fun appendJobRunLogItems(
        jobRunId: JobRunId,
        items: List<String>
    ) {
        // The closure receives this relative path, while the base URL is added only for log text
        // and exception messages.
        val path = "appendJobRunLogItems/${jobRunId.id}"
        try {
            val httpMethod = "POST"
            val fullUrl = "$apiUri/$path"
            try {
                val logger = Client.logger
                // With 500 ms as the limit, a call taking 730 ms is logged as a warning. A 120 ms
                // call is not logged at all, because warnOnly skips the debug branch.
                val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
                // Only slow requests are logged; the debug line for normal requests is switched off.
                val warnOnly = true
                // The measured time covers the dispatcher switch plus the whole request inside
                // withContext, not only time on the network.
                val timedResponse = measureTimedValue {
                    // The closure object is the suspend block run on the delayed-result dispatcher
                    // and yields the HttpResponse. Both constructor arguments are this client
                    // instance, since the measureTimedValue lambda has no receiver of its own.
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure(this, this, path, items)
                    )
                }
                val (httpResponse, duration) = timedResponse
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure2(duration, httpMethod, fullUrl))
                } else if (!warnOnly) {
                    logger.debug(JobRunsRepositoryClientClosure3(duration, httpMethod, fullUrl))
                }
                // contentLength() reads the Content-Length header as a nullable Long. Only an
                // explicit 0 takes this branch; a missing header falls through to body decoding.
                if (httpResponse.contentLength() == 0L) {
                    Result.failure<Unit>(
                        EmptyResponseException("No response from $fullUrl")
                    )
                } else {
                    // The body is decoded as a nullable Unit, and a null result is reported the
                    // same way as a zero-length response.
                    val value = httpResponse.body<Unit?>()
                    if (value == null) {
                        Result.failure<Unit>(
                            EmptyResponseException("No response from $fullUrl")
                        )
                    } else {
                        Result.success(value)
                    }
                }
            } catch (e: ClientRequestException) {
                // The exception carries the server response, so the BackendException gets the HTTP
                // status (for example 409) plus the server's error text read with bodyAsText.
                val response = e.response
                Result.failure<Unit>(
                    BackendException(
                        response.status.value, response.bodyAsText(), e
                    )
                )
            } catch (e: Exception) {
                // Any other exception, such as a network or decoding failure, is logged at error
                // level with the method and URL and then wrapped in a Result.
                Client.logger.error(e, JobRunsRepositoryClientClosure4(httpMethod, fullUrl))
                Result.failure<Unit>(e)
            }
        } catch (e: EmptyResponseException) {
            // An empty response counts as a successful append.
            Result.success(Unit)
        }
    }

    // Posts the flow id and settings; failures surface as BackendException or EmptyResponseException.
    override suspend fun startJobRunByFlowId(flowId: FlowId, flowSettings: FlowSettings): JobRunDescriptor {
        // Only the exactFlowSettings part of the FlowSettings goes into the request body.
        val requestBody = FlowIdWithSettings(flowId, flowSettings.exactFlowSettings)
        // ::startJobRunByFlowId.name evaluates to "startJobRunByFlowId", so renaming this method
        // also changes the endpoint path.
        return callPostOrThrow(::startJobRunByFlowId.name, requestBody)
    }

    /**
     * Lists job runs either for one flow or across all flows.
     */
    override suspend fun getFlowJobRuns(flowId: FlowId?): List<JobRunDescriptor> {
        // A null flowId gives "getFlowJobRuns", while FlowId(7) gives "getFlowJobRuns/7".
        val path = flowId?.let { "getFlowJobRuns/${flowId.id}" } ?: "getFlowJobRuns"
        return try {
            callGetList<JobRunDescriptor>(path)
        } catch (e: EmptyResponseException) {
            // An empty response means there are no job runs.
            emptyList()
        }
    }

    // An empty response yields an empty list; other failures are rethrown.
    override suspend fun getJobRunsByFlowJob(flowJobId: FlowJobId): List<JobRunDescriptor> =
        callGetList<JobRunDescriptor>("getJobRunsByFlowJob/${flowJobId.id}")

    /**
     * Unlike getFlowJobRuns, an empty response is not caught here and reaches the caller as an
     * exception from callGetOrThrow.
     */
    override suspend fun getJobRunDescriptor(jobRunId: JobRunId): JobRunDescriptor =
        callGetOrThrow<JobRunDescriptor>("getJobRunDescriptor/${jobRunId.id}")

    /**
     * A GET through the inline pipeline where only an empty response is turned into a normal
     * value. The closure gets null as the request payload.
     */
    override suspend fun getJobRunDataDestination(jobRunId: JobRunId): List<DestinationNodeResult> {

        val path = "getJobRunDataDestination/${jobRunId.id}"
        val method = "GET"
        // This local shadows the apiUri property with the full request URL, and every later use in
        // this method refers to the local.
        val apiUri = this.apiUri + "/$path"

        try {
            val callResult: Result<List<DestinationNodeResult>> = try {
                val result = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientGetJobRunDataDestinationInlinedCallNullableGetOrThrowClosure(this, this, path, null)
                    )
                }
                val response = result.value

                // This method has no debug branch, so only calls slower than 500 ms are logged.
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
            // getOrThrow rethrows the wrapped failure. An EmptyResponseException from it is caught
            // just below and becomes an empty list, while BackendException and other failures
            // reach the caller.
            return callResult.getOrThrow()
        } catch (e: EmptyResponseException) {
            return emptyList()
        }
    }

    // Posts the destinations and logs slow calls; the outcome of the request is not propagated.
    override suspend fun insertJobRunDataDestination(
        jobRunId: JobRunId,
        dataDestinations: List<DestinationNodeResult>
    ) {
        // Same inline POST pipeline as appendJobRunLogItems, with the destinations list as the
        // payload.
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

                // A call that took 600 ms warns with "POST" and the full URL. The debug branch
                // cannot run while skipDebugLog is true.
                if (duration > 500.milliseconds) Client.logger.warn(JobRunsRepositoryClientClosure14(duration, "POST", url))
                else if (!skipDebugLog) Client.logger.debug(JobRunsRepositoryClientClosure15(duration, "POST", url))

                if (response.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $url"))
                } else {
                    // bodyNullable with typeInfo<Unit?>() is the non-reified form of
                    // body<Unit?>(), so its Any? result is cast back to Unit?.
                    val body: Unit? = response.call.bodyNullable(typeInfo<Unit?>()) as Unit?
                    if (body == null) Result.failure<Unit>(EmptyResponseException("No response from $url"))
                    else Result.success(body)
                }
            } catch (e: ClientRequestException) {
                // The status code and error body are read before the BackendException is built.
                // bodyAsText is a suspending call that consumes the response body.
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

    /**
     * The type to decode is inferred from the declared return type, JobRunState.
     */
    override suspend fun getState(jobRunId: JobRunId): JobRunState =
        callGetOrThrow("getState/${jobRunId.id}")

    // Posts the new state of a job run to the server, times the call, logs the duration and
    // turns the response into a result; an empty response counts as success.
    override suspend fun newState(
        jobRunId: JobRunId,
        newState: JobRunState
    ) {
        // The path embeds the job run id. The request payload is the JobRunState handed to the
        // closure.
        val path = "newState/${jobRunId.id}"
        try {
            val method = "POST"
            val requestUri = "$apiUri/$path"
            val result: Result<Unit> = try {
                val logger = Client.logger
                val warnThreshold = 500.toDuration(DurationUnit.MILLISECONDS)
                // Short calls are not logged at debug level.
                val warnOnly = true
                // TimeSource.Monotonic.measureTimedValue is the explicit form of the plain
                // measureTimedValue used elsewhere, so durations compare the same way.
                val (response, duration) = TimeSource.Monotonic.measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure17(this, this, path, newState)
                    )
                }
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure18(duration, method, requestUri))
                } else if (!warnOnly) {
                    logger.debug(JobRunsRepositoryClientClosure19(duration, method, requestUri))
                }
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
                val status = response.status.value
                Result.failure(BackendException(status, response.bodyAsText(), e))
            } catch (e: Exception) {
                Client.logger.error(e, JobRunsRepositoryClientClosure20(method, requestUri))
                Result.failure(e)
            }
            // getOrThrow turns a failed Result into a thrown exception here, so a BackendException
            // or a logged network error reaches the caller of newState.
            result.getOrThrow()
        } catch (e: EmptyResponseException) {
            // Only the empty-response failure is absorbed. The Result built here is discarded,
            // because the function returns Unit.
            Result.success(Unit)
        }
    }

    // Posts the SQL statements of a job run, times the request and turns failures into results,
    // which are not passed on to the caller.
    override suspend fun appendJobRunSqlList(jobRunId: JobRunId, sql: List<String>) {
        // Same inline POST pipeline, with the SQL list as the payload. The Result from the inner
        // try is never unwrapped.
        try {
            val operationName = "appendJobRunSqlList"
            val id = jobRunId.id
            val path = "$operationName/$id"
            val invocationMethod = "POST"
            val invocationUri = "$apiUri/$path"
            try {
                val logger = Client.logger
                val warnThreshold = 500.milliseconds
                val warnOnly = true
                // Timing uses a monotonic mark taken before withContext and read after it, which
                // measures the same span as measureTimedValue.
                val start = TimeSource.Monotonic.markNow()
                val invocationResponse: HttpResponse = withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    JobRunsRepositoryClientClosure5(this, this, path, sql))
                val duration = start.elapsedNow()
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure6(duration, invocationMethod, invocationUri))
                } else if (!warnOnly) {
                    logger.debug(JobRunsRepositoryClientClosure7(duration, invocationMethod, invocationUri))
                }
                // Only an explicit Content-Length of 0 is treated as empty. A null value, meaning
                // no header, goes on to decoding.
                val contentLength = invocationResponse.contentLength()
                if (contentLength == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from ${invocationUri}"))
                } else {
                    // Decoding through response.call behaves like response.body, since the
                    // response's body call delegates to its call.
                    val body: Unit? = invocationResponse.call.body<Unit?>()
                    if (body == null) {
                        Result.failure<Unit>(EmptyResponseException("No response from ${invocationUri}"))
                    } else {
                        Result.success(body)
                    }
                }
            } catch (ex: ClientRequestException) {
                val response = ex.response
                Result.failure<Unit>(BackendException(response.status.value, response.bodyAsText(),
                    ex))
            } catch (ex: Exception) {
                Client.logger.error(ex, JobRunsRepositoryClientClosure8(invocationMethod, invocationUri))
                Result.failure<Unit>(ex)
            }
        } catch (ex: EmptyResponseException) {
            // Only EmptyResponseException is matched here. The inner catches already wrap every
            // Exception into a Result, so failures reach neither this handler nor the caller.
            Result.success(Unit)
        }
    }

    // Posts one log entry to a job run and records how long the request took.
    // Failures end up in a Result that is not passed on to the caller.
    override suspend fun appendLog(jobRunId: JobRunId, logEntry: String) {
        // Sends a single log string to appendLog/<id> through the same inline pipeline as
        // appendJobRunSqlList.
        try {
            val path = "appendLog/${jobRunId.id}"
            val method = "POST"
            // The local apiUri holds the full URL for log and exception text, and the closure
            // still receives only the relative path.
            val apiUri = "${this.apiUri}/$path"
            try {
                val warnThreshold = 500.milliseconds
                // When set, requests below the warn threshold are not logged at debug level.
                val skipDebugLog = true
                val (value, duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientClosure9(this, this, path, logEntry)
                    )
                }
                if (duration > warnThreshold) {
                    logger.warn(JobRunsRepositoryClientClosure10(duration, method, apiUri))
                } else if (!skipDebugLog) {
                    logger.debug(JobRunsRepositoryClientClosure11(duration, method, apiUri))
                }

                if (value.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                } else {
                    val body = value.body<Unit?>()
                    if (body == null) {
                        Result.failure<Unit>(EmptyResponseException("No response from $apiUri"))
                    } else {
                        Result.success(body)
                    }
                }
            } catch (e: ClientRequestException) {
                val response = e.response
                val status = response.status.value
                Result.failure<Unit>(BackendException(status, response.bodyAsText(), e))
            } catch (e: Exception) {
                logger.error(e, JobRunsRepositoryClientClosure12(method, apiUri))
                Result.failure<Unit>(e)
            }
        } catch (e: EmptyResponseException) {
            // An empty answer is accepted for an appended log entry.
            Result.success(Unit)
        }
    }

    // Fetches the log lines of a job run; failures are logged and rethrown.
    override suspend fun getLogs(jobRunId: JobRunId): List<String> {
        // Decoded as a list of strings; an empty response is not mapped to an empty list here.
        val path = "getLogs/${jobRunId.id}"
        return callGetOrThrow<List<String>>(path)
    }

    /**
     * Requests the SQL logs of a job run, times the request, and throws when the
     * request fails or the response is empty.
     */
    override suspend fun getSqlLogs(jobRunId: JobRunId): List<String> {
        val urlPath = "getSqlLogs/${jobRunId.id}"
        val method = "GET"
        val fullUrl = "$apiUri/$urlPath"
        // The run block is labelled request, so the early returns below leave only this lambda and
        // hand their Result to the getOrThrow after it. Both empty responses and backend errors
        // are therefore thrown to the caller.
        return run request@{
            try {
                val (response, duration) = measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure(this, this, urlPath, null)
                    )
                }

                // Calls slower than 500 ms are logged as a warning, and faster ones are not logged
                // while warnOnly is true.
                val timeThreshold = 500.milliseconds
                // Slow requests are always reported; fast ones only when not restricted to warnings
                val warnOnly = true

                if (duration > timeThreshold) {
                    Client.logger.warn(JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure2(duration, method, fullUrl))
                } else if (!warnOnly) {
                    Client.logger.debug(JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure3(duration, method, fullUrl))
                }

                // A zero Content-Length ends the lambda with an EmptyResponseException failure
                // before any decoding is attempted.
                if (response.contentLength() == 0L) {
                    return@request Result.failure(EmptyResponseException("No response from $fullUrl"))
                }

                // A body that decodes to null takes the elvis branch and yields the same failure
                // as a zero-length response.
                val result = response.body<List<String>?>() ?: return@request Result.failure(
                    EmptyResponseException("No response from $fullUrl")
                )

                Result.success(result)
            } catch (e: ClientRequestException) {
                // The status and server text go into a BackendException, so a 404, for example,
                // surfaces with its code and message.
                val statusCode = e.response.status.value
                val errorMessage = e.response.bodyAsText()
                Result.failure(BackendException(statusCode, errorMessage, e))
            } catch (e: Exception) {
                Client.logger.error(e, JobRunsRepositoryClientGetSqlLogsInlinedCallGetOrThrowClosure4(method, fullUrl))
                Result.failure(e)
            }
        }.getOrThrow()
    }

    /**
     * Logs at info level before the request, which makes every external ping visible even when it
     * fails.
     */
    override suspend fun ping(jobRunId: JobRunId) {
        Client.logger.info { "Job executor external ping for ${jobRunId.display()}" }
        // The decoded Unit? is ignored, so only a thrown exception from callNullableGetOrThrow
        // affects the caller.
        callNullableGetOrThrow<Unit>(path = "ping/${jobRunId.id}")
    }

    // Fire-and-forget: the request runs in the background and failures are only logged.
    override suspend fun finishStates() {
        // launch returns at once, so finishStates completes before the POST is sent or answered.
        // Cancelling the caller does not cancel this job, because it belongs to
        // jobRunFinishCoroutineContext.
        jobRunFinishCoroutineContext.launch {
            // The request body is null, and the helper returns a Result, so failures arrive
            // through onFailure rather than as thrown exceptions.
            callPostWithoutResponse<Unit?>("finishStates", null)
                .onFailure {
                    logger.warn(it) { "Can't finish states" }
                }
        }
    }

    /**
     * Holds the endpoint name used by getAll.
     */
    companion object {
        private const val GET_ALL = "getAll"
    }
}
