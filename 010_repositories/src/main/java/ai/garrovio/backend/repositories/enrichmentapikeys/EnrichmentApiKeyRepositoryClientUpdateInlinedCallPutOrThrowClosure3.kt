/*
 * Lazily builds a message naming the HTTP method, URL and elapsed duration, such as "PUT x during:
 * 2s".
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import kotlin.time.Duration

class EnrichmentApiKeyRepositoryClientUpdateInlinedCallPutOrThrowClosure3(private val duration: Duration, private val method: String, private val apiUri: String) : () -> Any {
    override fun invoke(): Any {
        return "${method} ${apiUri} during: ${duration}"
    }
}
