/*
 * A suspend function object that, when invoked, sends one HTTP PUT through the receiver's client
 * to a path under the apiUri of the second Client and returns the raw response without checking
 * its status. The scope argument is not read; the optional body decides how the request body and
 * its type info are set.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.http.Client
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class EnrichmentApiKeyRepositoryClientUpdateInlinedCallPutOrThrowClosure(
    private val receiver: Client,
    private val baseUrl: Client,
    private val path: String,
    private val requestBody: Any?,
) : suspend (CoroutineScope) -> HttpResponse {
    override suspend fun invoke(scope: CoroutineScope): HttpResponse {
        // The URL joins apiUri and path with one slash: apiUri "x" and path "keys/7" give
        // "x/keys/7".
        return receiver.client.put(baseUrl.apiUri + "/" + path) {
            // With a null body neither body nor bodyType is touched.
            if (requestBody != null) {
                // Ready-made content is sent as is; anything else is serialized as the update DTO
                when (requestBody) {
                    is OutgoingContent -> {
                        body = requestBody
                        bodyType = null
                    }
                    else -> {
                        body = requestBody
                        // The type info is always the update DTO, whatever the body's actual
                        // class.
                        bodyType = typeInfo<UpdateEnrichmentApiKeyDTO>()
                    }
                }
            }
        }
    }
}
