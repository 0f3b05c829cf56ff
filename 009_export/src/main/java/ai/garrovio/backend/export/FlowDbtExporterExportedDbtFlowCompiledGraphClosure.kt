/*
 * A function object that passes a FlowId to the exporter's getGraphDeclarationSync, so the same
 * blocking call and timeout apply.
 */
package ai.garrovio.backend.export

import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.identifiers.FlowId

internal class FlowDbtExporterExportedDbtFlowCompiledGraphClosure(
    private val exporter: FlowDbtExporter
) : (FlowId) -> GraphDeclaration {
    override fun invoke(flowId: FlowId): GraphDeclaration {
        return exporter.getGraphDeclarationSync(flowId)
    }
}
