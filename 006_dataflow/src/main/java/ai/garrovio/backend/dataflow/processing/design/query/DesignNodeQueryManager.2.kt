package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.AppDBStatement
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.executors.executeAPISearchNode
import ai.garrovio.backend.dataflow.processing.design.executors.executeEnrichmentNode
import ai.garrovio.backend.dataflow.processing.design.executors.executeMagicColumnNode
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.expression.apiTableNodeWithParsedJsonQuery
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredDatabaseSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredEditableSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.declared.nodes.DeclaredFileSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.declared.nodes.DeclaredMaterializedNode
import ai.garrovio.graph.declared.nodes.DeclaredNestArrayNode
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode
import ai.garrovio.graph.flow.GraphMemory
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import io.github.oshai.kotlinlogging.KotlinLogging

class DesignNodeQueryManager : NodeQueryManager() {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    internal fun evaluateDesignTimeExternalApiCallNode(
        node: CompiledNode,
        singleSourceInfo: () -> SourceInfo,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        dictionary: NodeDictionary?,
    ): Sequence<AppDBStatement>? {
        return when (node) {
            is DeclaredAPISearchNode -> executeAPISearchNode(
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredAPITableNode -> executeAPITableNode(
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredEnrichmentNode -> executeEnrichmentNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                table = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredExternalAPINode -> executeExternalAPINode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredMagicColumnNode -> executeMagicColumnNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                nodeDictionary = dictionary,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            else -> error(message = "Not supported node type: $node")
        }
    }

    internal suspend fun evaluateDesignTimeSubflowNode(
        node: CompiledNode,
        singleSourceInfo: () -> SourceInfo,
        nodeTable: Table,
        graph: CompiledGraph,
        memory: GraphMemory,
        nodeProcessingStorage: NodeProcessingStorage,
        parentGraph: CompiledGraph?,
    ): Sequence<DesignDBInsertStatement>? {
        return when (node) {
            is DeclaredSubflowNode -> executeSubflowNode(
                graph = graph,
                memory = memory,
                node = node,
                nodeTable = nodeTable,
                nodeProcessingDTOsStorage = nodeProcessingStorage,
            )

            is DeclaredSubflowSourceNode -> executeSubflowSourceNode(
                graph = requireNotNull(
                    value = parentGraph,
                    lazyMessage = { "Parent graph should be present for SubflowSourceNode" },
                ),
                node = node,
                nodeTable = nodeTable,
                nodeProcessingStorage = nodeProcessingStorage,
            )

            is DeclaredSubflowDestinationNode -> executeSubflowDestinationNode(
                sourceInfo = singleSourceInfo(),
                nodeTable = nodeTable,
            )

            else -> error(message = "Not supported node type: $node")
        }
    }

    internal suspend fun evaluateDesignTimeNodeQuery(
        node: CompiledNode,
        singleSourceInfo: () -> SourceInfo,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
        nodeIsDraft: Boolean,
        setFetchStatus: suspend (nodeId: DeclaredNodeReference, jobId: String?) -> Unit,
        connector: Connector,
        sourcesInfo: Sequence<SourceInfo>,
    ): Sequence<DesignDBInsertStatement>? {
        return when (node) {
            is DeclaredAddExpressionFieldNode -> executeAddExpressionFieldNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredDatabaseSourceNode -> {
                executeDatabaseSourceNode(
                    node = node,
                    nodeTable = nodeTable,
                    nodeIsDraft = nodeIsDraft,
                    expressionCompiler = expressionCompiler,
                    flowSettings = flowSettings,
                    setFetchStatus = setFetchStatus,
                )
                null
            }

            is DeclaredEditableSourceNode -> executeEditableSourceNode(
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredFileSourceNode -> {
                executeFileSourceNode(
                    node = node,
                    nodeTable = nodeTable,
                    db = connector.db,
                    expressionCompiler = expressionCompiler,
                    flowSettings = flowSettings,
                )
            }

            is DeclaredFilterNode -> executeFilterNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredGroupByNode -> executeGroupByNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredJoinNode -> executeJoinNode(
                sourcesInfo = sourcesInfo,
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredNestArrayNode -> executeNestArrayNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
            )

            is DeclaredNestObjectNode -> executeNestObjectNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
            )

            is DeclaredPivotNodeValuesAreColumns -> executePivotNodeValuesAreColumns(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredPivotNodeValuesAreRows -> executePivotNodeValuesAreRows(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredRemoveDuplicatesNode -> executeRemoveDuplicatesNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredSliceFieldsNode -> executeSliceFieldsNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredSortNode -> executeSortNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredStandardizeNode -> executeStandardizeNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredUnionNode -> executeUnionNode(
                sourcesInfo = sourcesInfo,
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredUnnestNode -> executeUnnestNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                expressionCompiler = expressionCompiler,
                flowSettings = flowSettings,
            )

            is DeclaredUnpivotNode -> executeUnpivotNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
                flowSettings = flowSettings,
            )

            is DeclaredWindowExpressionNode -> executeWindowExpressionNode(
                sourceInfo = singleSourceInfo(),
                node = node,
                nodeTable = nodeTable,
            )

            is DeclaredMaterializedNode -> executeMaterializedNode(
                sourceInfo = singleSourceInfo(),
                nodeTable = nodeTable,
            )

            is DeclaredDestinationNode -> executeDestinationNode(
                node = node,
                sourceInfo = singleSourceInfo(),
                nodeTable = nodeTable,
            )

            else -> {
                error(message = "Not supported node type: $node")
            }
        }
    }


    private fun executeAddExpressionFieldNode(
        sourceInfo: SourceInfo,
        node: DeclaredAddExpressionFieldNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Sequence<DesignDBInsertStatement> {
        if (node.providedFields.isEmpty()) {
            return emptySequence()
        }

        val addExpressionQuery = sourceInfo.run {
            DBDesignQueries.addExpressionQuery(
                physicalSourceNodeSchema = sourcePhysicalSchema,
                node = node,
                compiler = expressionCompiler,
                sourceResolveTable = sourceResolveTable,
                joinSourceTable = aliased,
                flowSettings = flowSettings,
                sourceFields = sourceColumns,
                destinationTable = nodeTable,
                useDraftDataSource = true,
            )
        }

        return sequenceOf(
            DesignDBInsertStatement(
                tableName = nodeTable,
                query = addExpressionQuery,
            ),
        )
    }

    private fun executeAPITableNode(
        node: DeclaredAPITableNode,
        nodeTable: Table,
        nodeDictionary: NodeDictionary?,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings,
    ): Sequence<DesignDBInsertStatement>? {
        val functionProvider = expressionCompiler.functionProvider
        val rawJsonValue = nodeDictionary?.mapping?.singleOrNull()?.outputValue ?: kotlin.run {
            logger.error { "Dictionary for APITable ${node.id} contains more that one entry" }
            return null
        }

        val createTable = apiTableNodeWithParsedJsonQuery(
            functionProvider = functionProvider,
            rawJsonValue = rawJsonValue,
            apiTableNode = node,
            table = nodeTable,
            flowSettings = flowSettings,
        )

        return sequenceOf(DesignDBInsertStatement(tableName = nodeTable, query = createTable))
    }
}
