/*
 * Captures a request's method, URI and duration, and builds a one-line description of them when
 * invoked.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import kotlin.time.Duration

class EnrichmentApiKeyRepositoryClientCreateInlinedCallPostOrThrowClosure2(

    private val duration: Duration,
    private val method: String,
    private val apiUri: String

) : () -> Any {

    /**
     * For example, POST, /keys and 2s give "POST /keys during: 2s".
     */
    override fun invoke(): Any = "$method $apiUri " + "during: $duration"
}
