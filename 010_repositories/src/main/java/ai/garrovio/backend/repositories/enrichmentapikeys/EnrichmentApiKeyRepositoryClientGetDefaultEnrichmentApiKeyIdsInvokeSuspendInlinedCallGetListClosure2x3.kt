/*
 * Builds a timing log message, for example "GET X during: 120ms" for a call that took 120
 * milliseconds.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import kotlin.time.Duration

class EnrichmentApiKeyRepositoryClientGetDefaultEnrichmentApiKeyIdsInvokeSuspendInlinedCallGetListClosure2x3(
  val duration: Duration,
  val method: String,
  val apiUri: String,
) : () -> Any {
  override fun invoke(): Any = "$method $apiUri during: $duration"
}
