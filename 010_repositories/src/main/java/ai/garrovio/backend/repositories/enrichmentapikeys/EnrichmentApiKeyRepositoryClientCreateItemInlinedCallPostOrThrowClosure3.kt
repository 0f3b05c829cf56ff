/*
 * Builds a request description lazily; for example, "POST", "u" and two seconds give "POST u
 * during: 2s".
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import kotlin.time.Duration

class EnrichmentApiKeyRepositoryClientCreateItemInlinedCallPostOrThrowClosure3(
    private val duration: Duration,
    private val method: String,
    private val apiUri: String,
) : () -> Any {
  override fun invoke(): Any = "${this.method} ${this.apiUri} during: ${this.duration}"

}
