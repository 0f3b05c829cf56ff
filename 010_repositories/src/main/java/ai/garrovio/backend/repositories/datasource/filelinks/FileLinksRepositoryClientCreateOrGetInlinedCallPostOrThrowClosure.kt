/*
 * Wraps one POST request as a suspending function value that returns the raw HttpResponse, so
 * callers can hold it and run it later.
 */
package ai.garrovio.backend.repositories.datasource.filelinks

import ai.garrovio.backend.common.http.Client

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo

import kotlinx.coroutines.CoroutineScope

// Posts the body, when present, as a FileLinkCreateDTO to "<apiUri>/<path>".
class FileLinksRepositoryClientCreateOrGetInlinedCallPostOrThrowClosure(
	private val receiver: Client,
	private val apiClient: Client,
	private val path: String,
	private val body: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
	override suspend fun invoke(scope: CoroutineScope): HttpResponse {
		val httpClient = receiver.client
		// The HTTP client comes from receiver but the base URI from apiClient; apiUri "A" with
		// path "b" gives "A/b".
		val urlString = apiClient.apiUri + "/" + path
		val requestBody = body
		return httpClient.post(urlString) {
			requestBody?.let {
				// Prebuilt OutgoingContent goes out unchanged, while any other object is
				// serialized as FileLinkCreateDTO.
				if (it is OutgoingContent) setBody(it) else setBody(it, typeInfo<FileLinkCreateDTO>())
			}
		}
	}
}
