/*
 * Builds, only when invoked, an error message that names the HTTP method and the API URI.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

class EnrichmentApiKeyRepositoryClientGetDefaultEnrichmentApiKeyIdsInvokeSuspendInlinedCallGetListClosure2x4(
  val method: String,
  val apiUri: String,
) : () -> Any {
  override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
