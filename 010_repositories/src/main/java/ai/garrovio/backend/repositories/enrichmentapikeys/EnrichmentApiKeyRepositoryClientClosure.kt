/*
 * Sends one HTTP PUT through Ktor as a suspendable function object that takes a CoroutineScope and
 * returns the HttpResponse. The HttpClient is read from httpWrapper while the base URI is read
 * from outer, so the two Client references may be different objects. A null body sends the request
 * with no body at all.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.http.Client
import ai.garrovio.enrichment.domain.apikey.MakeDefaultEnrichmentApiKeyDTO
import io.ktor.client.HttpClient
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class EnrichmentApiKeyRepositoryClientClosure(

    private val httpWrapper: Client,

    private val outer: Client,

    private val path: String,

    private val body: Any?
) : suspend (CoroutineScope) -> HttpResponse {

    override suspend fun invoke(scope: CoroutineScope): HttpResponse {

        val client: HttpClient = httpWrapper.client
        // The parts are joined with a single slash and no trimming, so apiUri "base" and path
        // "keys" give "base/keys".
        val urlString: String = outer.apiUri + "/" + path

        return client.put(urlString) {

            if (this@EnrichmentApiKeyRepositoryClientClosure.body != null) {

                // Ready-made content is sent untyped; anything else is serialized as the DTO type.
                if (this@EnrichmentApiKeyRepositoryClientClosure.body is OutgoingContent) {

                    setBody(this@EnrichmentApiKeyRepositoryClientClosure.body)

                } else {

                    setBody(this@EnrichmentApiKeyRepositoryClientClosure.body, typeInfo<MakeDefaultEnrichmentApiKeyDTO>())
                }
            }
        }
    }
}
