package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderScriptStore
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CompileEnrichmentScriptsCompileTransformerScriptsClosure2x1x1(receiver: Any?) : FunctionReferenceImpl(
  /* arity = */ 4,
  /* receiver = */ receiver,
  /* owner = */ EnrichmentProviderScriptStore::class.java,
  /* name = */ "compileBodyScript",
  /* descriptor = */ "compileBodyScript(Lai/garrovio/types/identifiers/EnrichmentProviderQueryId;Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
  /* flags = */ 0,
), suspend (EnrichmentProviderQueryId, String, String) -> Unit {
  override suspend fun invoke(p0: EnrichmentProviderQueryId, p1: String, p2: String) {
    return (receiver as EnrichmentProviderScriptStore).compileBodyScript(p0, p1, p2)
  }
}
