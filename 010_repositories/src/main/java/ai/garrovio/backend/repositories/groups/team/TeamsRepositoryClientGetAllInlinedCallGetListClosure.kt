/*
 * Sends a GET request when invoked with a coroutine scope. It builds the request on clientHolder's
 * client against apiClient's apiUri joined with path, attaches any non-null body, then executes it
 * and returns the HttpResponse.
 */
package ai.garrovio.backend.repositories.groups.team

import ai.garrovio.backend.common.http.Client
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.typeOf

/**
 * clientHolder supplies the Ktor client that sends the request, while apiClient supplies only the
 * base URI.
 */
class TeamsRepositoryClientGetAllInlinedCallGetListClosure(
    private val clientHolder: Client,
    private val apiClient: Client,
    private val path: String,
    private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    @OptIn(InternalAPI::class)
    override suspend operator fun invoke(p1: CoroutineScope): HttpResponse {
        return clientHolder.client.prepareRequest {
            // The URL joins apiUri and path with one slash and trims neither, so apiUri "base"
            // with path "teams" gives "base/teams", but "base/" would give "base//teams".
            url("${apiClient.apiUri}/${(path)}")
            // When body is null, no body is set on the request.
            this@TeamsRepositoryClientGetAllInlinedCallGetListClosure.body?.also { body ->
                when (body) {
                    null -> {
                        this.body = NullBody
                        bodyType = TypeInfo(
                            Unit::class,
                            try {
                                typeOf<Unit>()
                            } catch (e: Throwable) {
                                null
                            },
                        )
                    }
                    is OutgoingContent -> {
                        // OutgoingContent is already-encoded content, so it is sent as-is with no
                        // type info.
                        this.body = body
                        bodyType = null
                    }
                    else -> {
                        this.body = body
                        bodyType = TypeInfo(
                            Unit::class,
                            try {
                                typeOf<Unit>()
                            } catch (e: Throwable) {
                                null
                            },
                        )
                    }
                }
            }
            // prepareRequest only builds a statement; the request goes out when execute runs.
            method = HttpMethod("GET")
        }.execute()
    }
}
