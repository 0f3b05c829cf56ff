/*
 * Packs a flow into one serializable record; the secondary constructor builds it from a descriptor
 * and the flow's parts, setting container to 3 and deriving the node type set from the graph.
 */
package ai.garrovio.backend.export

import ai.garrovio.api.types.FlowDescriptor
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import kotlinx.serialization.Serializable

/**
 * graphMemory and report default to null, so kotlinx.serialization treats them as optional when
 * decoding.
 */
@Serializable
data class ExportedFlow(
    val container: Int,
    val name: String,
    val description: String?,
    val params: ExactFlowSettings,
    val nodes: Set<NodeTypeHash>,
    val connectors: List<ConnectorInfo>,
    val graph: List<Node>,
    val graphMemory: GraphMemory? = null,
    val report: ReportDescriptor? = null,
) {

    /**
     * nodes is computed, not passed: each graph node's introspectionDescriptor becomes a
     * NodeTypeHash in a set, so repeats collapse according to NodeTypeHash equality.
     */
    constructor(
        descriptor: FlowDescriptor,
        params: ExactFlowSettings,
        connectors: List<ConnectorInfo>,
        graph: List<Node>,
        graphMemory: GraphMemory?,
        report: ReportDescriptor?,
    ) : this(
        container = 3,
        name = descriptor.name,
        description = descriptor.description,
        params = params,
        nodes = graph.mapTo(mutableSetOf()) { NodeTypeHash(it.introspectionDescriptor) },
        connectors = connectors,
        graph = graph,
        graphMemory = graphMemory,
        report = report,
    )
}
