/*
 * Wraps a single GET call as a suspending function object. The URL joins the API client's base URI
 * and the path, a body is attached only when one is given, and the request runs on the receiver's
 * client, returning the raw response.
 */
package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.typeOf

/**
 * Sends a GET request to the given path of the API, attaching the body when one is given.
 */
class FlowGraphManagerClientGetFlowGraphInlinedCallGetOrThrowClosure5(private val receiver: Client, private val apiClient: Client, private val path: String, private val body: Any?) : suspend (CoroutineScope) -> HttpResponse {
    /**
     * The opt-in covers assigning the builder's body and bodyType directly, which are marked as
     * internal API.
     */
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val client = receiver.client
        // The two parts are joined as given with one slash and no normalisation, so a base ending
        // in "/v1" and the path "flows/7" give "/v1/flows/7".
        val urlString = "${apiClient.apiUri}/${path}"
        val builder = HttpRequestBuilder()
        builder.url(urlString)
        // With a null body, the builder keeps its default body and bodyType.
        if (body != null) {
            when (body) {
                null -> {
                    builder.body = NullBody
                    builder.bodyType = TypeInfo(type = Unit::class, kotlinType = try { typeOf<Unit>() } catch (e: Throwable) { null })
                }
                is OutgoingContent -> {
                    // Outgoing content is already encoded, so it is sent as is, with no type for
                    // serialisation.
                    builder.body = body
                    builder.bodyType = null
                }
                else -> {
                    builder.body = body
                    builder.bodyType = TypeInfo(type = Unit::class, kotlinType = try { typeOf<Unit>() } catch (e: Throwable) { null })
                }
            }
        }
        builder.method = HttpMethod.Get
        // The scope argument is not used; the request is sent on the receiver's client.
        val statement = HttpStatement(builder, client)
        return statement.execute()
    }

}
