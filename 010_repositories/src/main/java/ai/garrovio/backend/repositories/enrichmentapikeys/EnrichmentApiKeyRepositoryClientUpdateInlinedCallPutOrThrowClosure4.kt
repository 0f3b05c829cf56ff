/*
 * Lazily builds an error message naming the HTTP method and URL of a failed call.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

class EnrichmentApiKeyRepositoryClientUpdateInlinedCallPutOrThrowClosure4(private val method: String, private val apiUri: String) : () -> Any {
    override fun invoke(): Any {
        return "Error while calling a sync server: ${method} ${apiUri}"
    }
}
