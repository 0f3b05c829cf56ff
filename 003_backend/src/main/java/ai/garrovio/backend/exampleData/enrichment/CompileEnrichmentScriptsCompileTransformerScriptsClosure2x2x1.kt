/*
 * Wraps a receiver as a suspend three-argument function whose calls go to the script store's
 * compilePathScript.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId

internal class CompileEnrichmentScriptsCompileTransformerScriptsClosure2x2x1(private val receiver: Any?) : suspend (EnrichmentProviderQueryId, String?, String?) -> Unit {
  override suspend fun invoke(p0: EnrichmentProviderQueryId, p1: String?, p2: String?) {
    // The cast throws if the receiver is null or another type; arguments pass through in order.
    return (receiver as EnrichmentProviderScriptStore).compilePathScript(p0, p1, p2)
  }
}
