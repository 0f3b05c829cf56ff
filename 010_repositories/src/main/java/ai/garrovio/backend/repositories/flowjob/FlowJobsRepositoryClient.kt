package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext

class FlowJobsRepositoryClient(
    client: HttpClient
) : FlowJobsRepository, IdRepositoryClient<FlowJobId, FlowJobInfo>(client, typeOf<FlowJobInfo>()) {

    override suspend fun getAll(): List<FlowJobInfo> = callGetList("getAll")

    // Fetches one flow job from the server; yields null when the server sends back no body.
    override suspend fun getOrNull(id: FlowJobId): FlowJobInfo? {
        val path = "getOrNull/${id.toStr()}"
        return callNullableGetOrThrow<FlowJobInfo>(path)
    }

    /**
     * API: `getByFlowOrNull`
     *
     * Fetches the flow job of a single flow. Slow calls are logged and client
     * errors are mapped to backend exceptions; an empty response yields null.
     */
    override suspend fun getByFlowOrNull(
        flowId: FlowId,
    ): FlowJobInfo? = callNullableGetOrThrow<FlowJobInfo>("getByFlowOrNull/${flowId.id}")

    override suspend fun create(
        flowId: FlowId,
        name: String,
        jobSchedule: JobSchedule?,
        permissions: Permissions?
    ): FlowJobId {
        val path = "create"
        val body = FlowJobRepositoryEvent(
            flowId,
            name,
            jobSchedule,
            permissions,
        )
        return callPostOrThrow(path, body)
    }

    override suspend fun setSchedule(
        flowJobId: FlowJobId,
        jobSchedule: JobSchedule?,
    ) {
        val path = "setSchedule/${flowJobId.id}"

        // The request result is not passed on; an empty response counts as success.
        try {
            // Only EmptyResponseException is swallowed; any other exception from the PUT
            // propagates to the caller.
            callPut<JobSchedule?, Unit>(path, jobSchedule)
        } catch (e: EmptyResponseException) {
            Result.success(Unit)
        }
    }

    // Sends a PUT for a flow job's API key and returns the updated job info,
    // throwing if the request fails or the response is empty.
    override suspend fun generateApiKey(flowJobId: FlowJobId): FlowJobInfo =
        callPutOrThrow<FlowJobInfo>("generateApiKey/${flowJobId.id}")

    override suspend fun resetApiKey(flowJobId: FlowJobId) {
        val method = "DELETE"
        val path = "resetApiKey/${flowJobId.id}"
        val body: Unit? = null
        val url = "$apiUri/$path"
        // The outcome is built as a Result; a failure other than an empty response is thrown to the caller.
        val result: Result<Unit> = try {
            val logger = Client.logger
            // Requests are only logged when slow, never at debug level.
            val quiet = true
            val startTime = TimeSource.Monotonic.markNow()
            val response =
                withContext(
                    APP_DISPATCHERS_DELAYED_RESULT_TASK,
                    FlowJobsRepositoryClientClosure(this, this, path, body)
                )
            val requestTime = startTime.elapsedNow()
            // Only requests slower than 500 ms are logged, as warnings.
            if (requestTime > 500.milliseconds) {
                logger.warn(FlowJobsRepositoryClientClosure2(requestTime, method, url))
            } else if (!quiet) {
                logger.debug(FlowJobsRepositoryClientClosure3(requestTime, method, url))
            }
            // A zero content length is treated as empty without decoding; an unknown length falls
            // through to body decoding.
            if (response.contentLength() == 0L) {
                Result.failure(EmptyResponseException("No response from $url"))
            } else {
                // A null decoded body is also reported as empty, which the final check then
                // accepts as success.
                val value = response.call.bodyNullable(typeInfo<Unit?>()) as Unit?
                if (value == null) {
                    Result.failure(EmptyResponseException("No response from $url"))
                } else {
                    Result.success(value)
                }
            }
        } catch (e: ClientRequestException) {
            // Client errors keep the HTTP status code and response text in the BackendException;
            // they are not logged here, unlike other exceptions.
            Result.failure(
                BackendException(
                    errorCode = e.response.status.value,
                    errorMessage = e.response.bodyAsText(),
                    cause = e
                )
            )
        } catch (e: Exception) {
            // Other exceptions are logged with method and URL, then rethrown by the final check.
            Client.logger.error(e, FlowJobsRepositoryClientClosure4(method, url))
            Result.failure(e)
        }
        // Every failure except an empty response is rethrown, so a DELETE that returns no body
        // completes normally, while client errors and other exceptions reach the caller.
        result.onFailure { if (it !is EmptyResponseException) throw it }
    }

    /**
     * Builds the id segment of the getOrNull path; other paths interpolate id directly.
     */
    override fun FlowJobId.toStr(): String =
        id.toString()
}
