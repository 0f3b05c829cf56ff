/*
 * Builds a JobRunCompiler as the creation function of a Kodein no-argument binding, taking every
 * dependency from the container whose context is a ScopeContext of JobRunId.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.processing.runtime.JobRunCompiler
import ai.garrovio.backend.dataflow.processing.runtime.JobRunErrorHandler
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.graph.GraphCompiler
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.types.identifiers.JobRunId

import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance

/**
 * It has no state, so this single object can serve as the creation function for any binding.
 */
internal object JobRunScopedDICreateJobRunScopedDIClosure1x2 :
    (NoArgBindingDI<ScopeContext<JobRunId>>) -> JobRunCompiler {

    override fun invoke(singleton: NoArgBindingDI<ScopeContext<JobRunId>>): JobRunCompiler = with(singleton) {
        // The descriptor is resolved only to read its flowId, which the compiler receives as a
        // plain value.
        val jobRunDescriptor: JobRunDescriptor = instance()
        JobRunCompiler(
            instance<GraphCompiler>(),
            instance<JobRunErrorHandler>(),
            instance<JobRunStatesManager>(),
            instance<GraphDeclaration>(),
            jobRunDescriptor.flowId
        )
    }
}
