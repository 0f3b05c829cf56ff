/*
 * A suspend function object that loads a flow's graph declaration through the exporter's
 * flowManager. It throws TimeoutCancellationException once timeout milliseconds pass.
 */
package ai.garrovio.backend.export

import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.identifiers.FlowId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class FlowDbtExporterClosure(
    private val timeout: Long,
    private val exporter: FlowDbtExporter,
    private val flowId: FlowId
) : suspend (CoroutineScope) -> GraphDeclaration {
    override suspend fun invoke(scope: CoroutineScope): GraphDeclaration {
        return withTimeout(timeout) { exporter.flowManager.getGraphDeclaration(flowId) }
    }
}
