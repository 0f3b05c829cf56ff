package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a PUT request for [path] under [client]'s API URI through [receiver]'s HTTP client,
 * attaching [payload] as the body when present.
 */
class FlowJobsRepositoryClientClosure5(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val payload: JobSchedule?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        receiver.client.put("${client.apiUri}/$path") {
            if (payload != null) {
                setBody(payload)
            }
        }
}
