package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.db.TableWithSchema
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.errors.WaitSchemaExceedLimit
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.design.table.DesignRunTableManager
import ai.garrovio.backend.dataflow.processing.expression.constructPivotFilter
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.SortOrder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOffset
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOrder
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.DeclaredColumnValues
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreColumns
import ai.garrovio.graph.declared.nodes.DeclaredSubflowDestinationNode
import ai.garrovio.graph.declared.nodes.DeclaredUnionNode
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.DeclaredNodeReference
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

class DesignNodeQueryManager(
    private val flowId: FlowId,
    private val designRunTableManager: DesignRunTableManager,
) : NodeQueryManager() {
    private companion object {
        private val logger = KotlinLogging.logger {}
    }

    @Throws(WaitSchemaExceedLimit::class)
    internal suspend fun fetchTableSchema(nodeReference: DeclaredNodeReference): TableWithSchema {
        var schema = designRunTableManager.getTableWithSchemaOrNull(flowId, nodeReference)
        var schemaRetriesCount = 0
        // poll until the schema is available, giving up after a few attempts
        while (schema == null) {
            if (++schemaRetriesCount > 3) {
                val msg = "Wait schema exceed iterations limit: ${nodeReference.nodeId}"
                logger.info { msg }
                throw WaitSchemaExceedLimit(msg)
            }
            logger.warn { "Wait schema (was null): ${nodeReference.nodeId}" }
            delay(GarrovioDesignRunTimeouts.DESIGN_WAIT_SCHEMA_DELAY)
            schema = designRunTableManager.getTableWithSchemaOrNull(flowId, nodeReference)
        }
        return schema
    }

    private suspend fun waitTableWithSchema(
        nodeReference: DeclaredNodeReference,
        nodeProcessingStorage: NodeProcessingStorage,
    ): TableWithSchema {
        val isNodeProcessingNow = nodeProcessingStorage.isProcessing(nodeReference.nodeId)
        val schema = designRunTableManager.getTableWithSchemaOrNull(flowId, nodeReference)
        if (!isNodeProcessingNow && schema != null) {
            return schema
        }

        // otherwise take the first table schema delivered by the waiting flow
        val schemaFlow: Flow<TableWithSchema> = DesignNodeQueryManagerWaitTableWithSchemaInlinedMapClosure(
            flow(DesignNodeQueryManagerWaitTableWithSchemaClosure2(nodeReference, nodeProcessingStorage)),
            this,
            nodeReference,
        )
        return schemaFlow.first()
    }

    private fun sortedNodeData(
        graph: CompiledGraph,
        nodeId: NodeId,
    ) = graph.nodeDataSortsById(nodeId)

    private fun pivotColumnsFilters(
        node: DeclaredPivotNodeValuesAreColumns,
        sourceResolveTable: ResolveTable,
        tableWithAlias: TableReference,
        valuesAsColumns: DeclaredColumnValues,
        flowSettings: FlowSettings,
        expressionCompiler: ExpressionCompiler,
        value: CompiledField,
    ) = node.aggregations.map { aggregation ->
        constructPivotFilter(
            sourceResolveTable,
            tableWithAlias,
            valuesAsColumns,
            value,
            aggregation,
            flowSettings,
            expressionCompiler,
        )
    }

    private fun pivotRowsInsert(
        previewTable: Table,
        tableWithAlias: TableReference,
        oldColumns: List<Expression<*>>,
        orderBy: List<Pair<Expression<*>, SortOrder>>,
        aggregatedExpression: List<Expression<*>>,
    ): DesignDBInsertStatement {
        val toSelect = buildList<Expression<*>> {
            add(systemRowNumberFunctionWithOrder(orderBy))
            addAll(oldColumns)
            addAll(aggregatedExpression)
        }
        return DesignDBInsertStatement(
            table = previewTable,
            query = tableWithAlias.addMetaAndSelect(toSelect)
                .groupBy(oldColumns)
                .orderBy(orderBy),
        )
    }

    private fun subflowTableAndColumnNode(node: DeclaredSubflowDestinationNode) =
        DeclaredNodeReference(
            nodeId = node.id,
            hashId = node.hashId,
        )

    private fun unionInsert(
        tablesUnionInfo: Map<NodeId, Map<String, CompiledField>>,
        previewTable: Table,
        node: DeclaredUnionNode,
        index: Int,
        sourceInfo: SourceInfo,
    ): DesignDBInsertStatement {
        val (_, _, tableWithAlias, _, sourceResolveTable, _, nodeId) = sourceInfo
        val unionInfo = requireNotNull(tablesUnionInfo[nodeId]) {
            "$nodeId not found in tablesUnionInfo: $tablesUnionInfo"
        }

        val selectColumnsMap = unionInfo.mapValues {
            sourceResolveTable.getSourceColumn(it.value.name)
        }
        val selectColumns = listOf(
            systemRowNumberFunctionWithOffset(
                index * GarrovioConfig.sampling.defaultSampleSize,
            ),
        ) + node.previewFields.map { fromCastToColumn ->
            DBDesignQueries.castQuery(selectColumnsMap, fromCastToColumn)
        }

        return DesignDBInsertStatement(
            table = previewTable,
            query = tableWithAlias.addMetaAndSelect(selectColumns),
        )
    }

    private fun sourceInfoOf(schema: TableWithSchema): SourceInfo {
        val (sourceTable, physicalSchema, nodeReference) = schema
        return sourceInfoMap(sourceTable, physicalSchema, nodeReference)
    }
}
