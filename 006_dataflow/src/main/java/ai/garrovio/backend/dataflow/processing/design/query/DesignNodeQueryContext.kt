/*
 * Carries the inputs a design node query works from. These are the compiled graph, its optional
 * parent, the graph memory, the node with its dictionary and table, the connector and expression
 * compiler, and the flow settings. It also holds callbacks that set a node's fetch status, return
 * the sorts for a node id and supply source information. The class has no logic of its own beyond
 * caching the source sequence as a list.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.NodeId

import kotlin.sequences.Sequence

/**
 * Each iteration of sourcesInfo walks the Sequence again, while sourceInfoList keeps the result of
 * a single pass; singleSourceInfo and setFetchStatus do their work only when they are invoked.
 */
class DesignNodeQueryContext(
    val graph: CompiledGraph,
    val memory: GraphMemory,
    val parentGraph: CompiledGraph?,
    val node: CompiledNode,
    val dictionary: NodeDictionary?,
    val nodeTable: Table,
    val connector: Connector,
    val nodeIsDraft: Boolean,
    val nodeProcessingStorage: NodeProcessingStorage,
    val setFetchStatus: suspend (DeclaredNodeReference, String) -> Unit,
    val expressionCompiler: ExpressionCompiler,
    val flowSettings: FlowSettings,
    val sortsGetter: (NodeId) -> Collection<CompiledSortBy>,
    val sourcesInfo: Sequence<SourceInfo>,
    val singleSourceInfo: () -> SourceInfo,
) {
    // sourcesInfo is materialized once, on first access
    val sourceInfoList: List<SourceInfo> by lazy { sourcesInfo.toList() }
}
