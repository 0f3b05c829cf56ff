/*
 * Returns, when invoked, the fixed error phrase followed by the method and the API URI.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

class EnrichmentApiKeyRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(
  val method: String,
  val apiUri: String,
) : () -> Any {
  override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
