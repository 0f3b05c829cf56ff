/*
 * Sends a GET request through the Ktor HttpClient held by receiver, to a URL built from
 * client.apiUri and path, and returns the raw HttpResponse. The class is a suspend function of a
 * CoroutineScope, so a caller runs it inside a coroutine and decides how to handle status and
 * body. A non-null body is attached before the method is set: OutgoingContent goes in as is, and
 * any other value gets a TypeInfo.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.backend.common.http.Client
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public class JobRunsRepositoryClientGetLastJobRunInfoInlinedCallNullableGetOrThrowClosure(
    private val receiver: Client,
    private val client: Client,
    private val path: String,
    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        val httpClient: HttpClient = receiver.client
        // A slash is always inserted between the two parts, so apiUri "base" and path "runs/last"
        // give "base/runs/last", and a path that starts with a slash yields a double slash.
        val urlString: String = client.apiUri + "/" + path
        val builder: HttpRequestBuilder = HttpRequestBuilder()
        builder.url(urlString)
        if (body != null) {
            when {
                body == null -> {
                    builder.body = NullBody
                    // The body type is declared as Unit; without Kotlin type reflection it is left unset.
                    val bodyType: KType? = try {
                        typeOf<Unit>()
                    } catch (e: Throwable) {
                        null
                    }
                    builder.bodyType = TypeInfo(Unit::class, bodyType)
                }
                body is OutgoingContent -> {
                    // Content that is already encoded is sent as is, so no type info is attached
                    // for serialising it.
                    builder.body = body
                    builder.bodyType = null
                }
                else -> {
                    builder.body = body
                    val bodyType: KType? = try {
                        typeOf<Unit>()
                    } catch (e: Throwable) {
                        null
                    }
                    builder.bodyType = TypeInfo(Unit::class, bodyType)
                }
            }
        }

        builder.method = HttpMethod.Get
        // HttpStatement.execute() sends the built request on httpClient and returns the response
        // it receives.
        return HttpStatement(builder, httpClient).execute()
    }
}
