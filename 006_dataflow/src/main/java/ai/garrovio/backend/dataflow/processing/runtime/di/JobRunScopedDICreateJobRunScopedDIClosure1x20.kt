/*
 * Builds a RuntimeExternalCallsProcessor from the Kodein bindings of a scope keyed by
 * ScopeContext<JobRunId>. The object is itself a function from that binding context to the
 * processor, so it can be handed wherever a no-argument binding factory is expected. Each call
 * resolves nine dependencies and constructs one new processor from them.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.clients.external.ExternalNodeClient
import ai.garrovio.backend.dataflow.processing.runtime.JobRunTableManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExternalCallsProcessor
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeGraphMemoryProvider
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.gpt.GPTManager
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import kotlinx.serialization.json.Json

import org.kodein.di.DirectDIAware
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

internal object JobRunScopedDICreateJobRunScopedDIClosure1x20 :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> RuntimeExternalCallsProcessor {
    override fun invoke(
        singleton: NoArgBindingDI<ScopeContext<JobRunId>>
    ): RuntimeExternalCallsProcessor {
        // Viewing the binding context as DirectDIAware lets the instance() extension resolve each
        // dependency synchronously from this same scope.
        val di: DirectDIAware = singleton
        // Arguments are positional and must follow the constructor's parameter order; a missing
        // binding for any of them makes resolution throw before the processor is built.
        return RuntimeExternalCallsProcessor(
            di.instance<Lifetime>(),
            di.instance<JobRunId>(),
            di.instance<JobRunTableManager>(),
            di.instance<GPTManager>(),
            di.instance<RuntimeGraphMemoryProvider>(),
            di.instance<ExternalNodeClient>(),
            di.instance<EnrichmentService>(),
            di.instance<JobRunStatesManager>(),
            di.instance<Json>()
        )
    }

}
