/*
 * Prepares and executes a GET request on the inline receiver's HTTP client, aimed at the API
 * client's base address plus a path, with an optional body; invoke ignores its scope argument.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

class TeamsRepositoryClientGetUserTeamNameTeamNameClosure1x1(
    private val inlineReceiver: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The request builder has its own body property, so the closure's body is taken first.
        val requestBody = body
        return inlineReceiver.client.prepareRequest {
            // A slash joins base and path, so base h/api and path teams give h/api/teams.
            this.url(apiClient.apiUri + "/" + path)
            if(requestBody != null) {
                if (requestBody is OutgoingContent) {
                    setBody(requestBody)
                    // Ready-made content is sent as is, with no type info.
                    bodyType = null
                } else {
                    setBody(requestBody)
                    // Other bodies are tagged as Unit; if typeOf throws, kotlinType stays null.
                    bodyType = TypeInfo(
                        type = Unit::class,
                        kotlinType = try { typeOf<Unit>() } catch (e: Throwable) { null },
                    )
                }
            }
            method = HttpMethod.Get
        }.execute()
    }
}
