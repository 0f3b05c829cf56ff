/*
 * Sends a GET request to a path under a client's API address and returns the raw response, as a
 * suspending function of a coroutine scope. The request runs on the HTTP client held by the
 * receiver, while the base address comes from the second client.
 */
package ai.garrovio.backend.repositories.user.tables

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

class UserTablesRepositoryClientClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient = receiver.client
        val builder = HttpRequestBuilder()
        // A path of "rows" becomes "<apiUri>/rows"; a path that already starts with a slash yields
        // a double slash.
        builder.url("${client.apiUri}/$path")
        if (body != null) {
            // The body is declared with the Unit type for GET requests
            val content: Any? = body
            when (content) {
                null -> {
                    builder.body = NullBody
                    val type = try { typeOf<Unit>() } catch (e: Throwable) { null }
                    builder.bodyType = TypeInfo(Unit::class, type)
                }
                is OutgoingContent -> {
                    // Ready-made content needs no type info, so bodyType is cleared.
                    builder.body = content
                    builder.bodyType = null
                }
                else -> {
                    // Any other body is tagged with the Unit type; when typeOf throws, the
                    // TypeInfo carries a null Kotlin type.
                    builder.body = content
                    val type = try { typeOf<Unit>() } catch (e: Throwable) { null }
                    builder.bodyType = TypeInfo(Unit::class, type)
                }
            }
        }
        // Set after the body, so every request made here is a GET whatever body it carries.
        builder.method = HttpMethod.Get
        return HttpStatement(builder, httpClient).execute()
    }
}
