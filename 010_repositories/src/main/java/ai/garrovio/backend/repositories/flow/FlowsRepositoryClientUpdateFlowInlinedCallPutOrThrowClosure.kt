/*
 * Sends a PUT request for a flow update as a suspend function object, so the call can be passed
 * around and run later.
 */
package ai.garrovio.backend.repositories.flow

import ai.garrovio.backend.common.http.Client

import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo

import kotlinx.coroutines.CoroutineScope

/**
 * The request goes through wrapper's HTTP client, while owner only supplies the base URI.
 */
class FlowsRepositoryClientUpdateFlowInlinedCallPutOrThrowClosure(
    private val wrapper: Client, private val owner: Client, private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse =
        wrapper.client.request {
            method = HttpMethod.Put
            // For example, an apiUri of api and a path of flows/7 give api/flows/7.
            url("${owner.apiUri}/${path}")

            // A null body leaves the PUT without any body.
            if (body != null) {
                // the request body is declared as FlowRepositoryEvent; OutgoingContent is sent without a body type
                setBody(body, typeInfo<FlowRepositoryEvent>())
            }
            method = HttpMethod.Put
        }
}
