package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.NodesToRecalculate
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.errors.AsSubflow
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.types.identifiers.FlowId
import io.github.oshai.kotlinlogging.KotlinLogging

class DesignNodeQueryManager(
	private val flowId: FlowId,
	private val designRunManager: DesignRunManager
) : NodeQueryManager() {

	private fun executeSubflowDestinationNode(
		sourceInfo: SourceInfo,
		nodeTable: Table
	): Sequence<DesignDBInsertStatement> {
		val query = sourceInfo.aliased.addMetaAndSelect(sourceInfo.sourceColumns)
		return sequenceOf(DesignDBInsertStatement(nodeTable, query))
	}

	private suspend fun executeSubflowNode(
		graph: CompiledGraph,
		memory: GraphMemory,
		node: DeclaredSubflowNode,
		nodeTable: Table,
		nodeProcessingStorage: NodeProcessingStorage,
	): Sequence<DesignDBInsertStatement> {
		val subflowGraph = requireNotNull(node.subflowCompiledGraph) { "Subflow node ${node.id} has no compiled graph" }
		val subflowNodes = subflowGraph.orderedNodes
		val graphTracking = subflowGraph.compileGraphTracking()
		val nodesToRecalculate = NodesToRecalculate(subflowGraph, graphTracking, memory, emptySet(), subflowNodes.map { it.id }, AsSubflow(node))
		try {
			// Build all the nodes in the subflow
			designRunManager.processSubflowNodes(
				flowId,
				nodesToRecalculate,
				graph,
				nodeProcessingStorage,
			)
		} catch (e: Exception) {
			// On failure the node is logged and produces no statements
			logger.error { "Subflow Node(${node.id}) can't process nodes: ${e.message}" }
			return emptySequence()
		}
		// We aggregate all destinations referenced in the subflow
		return subflowNodes
			.asSequence()
			.filterIsInstance<DeclaredSubflowDestinationNode>()
			.map { DeclaredNodeReference(it) }
			.let { getSourcesInfo(it, node, nodeProcessingStorage) }
			.firstOrNull()
			.let { requireNotNull(it) { "No source found for $node" } }
			.let { sourceInfo -> executeDestinationNode(node, sourceInfo, nodeTable) }
	}

	private fun executeUnionNode(
		sourcesInfo: Sequence<SourceInfo>,
		node: DeclaredUnionNode,
		nodeTable: Table
	): Sequence<DesignDBInsertStatement> {
		val tablesUnionInfo = node.dependsOnTables.associate { table ->
			val ref = table.referenceId
			val columnsPairs = node.outputColumns.mapNotNull { input ->
				input.inputColumns.find { it.first.referenceId == ref }
					?.let { input.outputName to it.second }
			}.toMap()
			ref to columnsPairs
		}
		return sourcesInfo.mapIndexed { index, info ->
			val columnNames = requireNotNull(tablesUnionInfo[info.sourceRef.nodeId]) { "Union column not found for reference ${info.sourceRef.nodeId}" }
			val outputColumns = columnNames.map { (outputColumn, originalColumnName) ->
				info.aliased[originalColumnName]
					.scalar
					.alias(outputColumn)
			}
			val query = info.aliased.addMetaAndSelect(outputColumns)
			DesignDBInsertStatement(nodeTable, query)
		}
	}

	companion object {
		private val logger = KotlinLogging.logger {}
	}
}
