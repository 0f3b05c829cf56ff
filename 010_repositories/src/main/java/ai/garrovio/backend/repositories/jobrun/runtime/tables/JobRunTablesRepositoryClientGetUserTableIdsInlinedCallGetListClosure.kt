/*
 * Sends a GET request whose response is a list of strings, as a suspend function of a coroutine
 * scope. The URL is built from one client's base URI and the path. Any body is attached with a
 * type hint. The request runs on the other client's underlying HTTP client.
 */
package ai.garrovio.backend.repositories.jobrun.runtime.tables

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.typeOf

class JobRunTablesRepositoryClientGetUserTableIdsInlinedCallGetListClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val builder = HttpRequestBuilder().apply {
            // With apiUri "base" and path "tables", the URL is "base/tables"; a slash is always
            // put between them.
            url("${client.apiUri}${"/"}${path}")
            // A body is only attached when one was given
            if (body != null) {
                if (body is OutgoingContent) {
                    setBody(body)
                    // Ready-made content carries its own encoding, so no type hint is set.
                    bodyType = null
                } else {
                    setBody(body)
                    bodyType = TypeInfo(
                        type = List::class,
                        kotlinType = try {
                            typeOf<List<String>>()
                        } catch (_: Throwable) {
                            // If the runtime type cannot be built, only the List class is given.
                            null
                        }
                    )
                }
            }
            method = HttpMethod.Get
        }
        return HttpStatement(builder, receiver.client).execute()
    }
}
