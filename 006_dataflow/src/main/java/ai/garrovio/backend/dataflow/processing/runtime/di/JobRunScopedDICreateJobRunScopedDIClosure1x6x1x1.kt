/*
 * Loads the graph declaration for the descriptor's flow version from the flow manager, as a
 * suspending function of a coroutine scope.
 */
package ai.garrovio.backend.dataflow.processing.runtime.di

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.graph.declarations.GraphDeclaration

import kotlinx.coroutines.CoroutineScope

class JobRunScopedDICreateJobRunScopedDIClosure1x6x1x1(
    private val manager: FlowManager,
    private val descriptor: JobRunDescriptor
) : suspend (CoroutineScope) -> GraphDeclaration {
    override suspend fun invoke(scope: CoroutineScope): GraphDeclaration {
        // The scope argument is unused; the result depends only on the two constructor values.
        return manager.getGraphDeclaration(descriptor.flowVersionId)
    }
}
