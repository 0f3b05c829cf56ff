package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.processing.NodeProcessingStorage
import ai.garrovio.backend.dataflow.processing.expression.constructPivotFilter
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ColumnSet
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.setupNewSystemRowNumberForSourceColumns
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.declared.nodes.DeclaredRemoveDuplicatesNode
import ai.garrovio.graph.declared.nodes.DeclaredSliceFieldsNode
import ai.garrovio.graph.declared.nodes.DeclaredSortNode
import ai.garrovio.graph.declared.nodes.DeclaredStandardizeNode
import ai.garrovio.graph.declared.nodes.DeclaredSubflowSourceNode
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlin.sequences.Sequence

class DesignNodeQueryManager : NodeQueryManager() {

    private fun executePivotNodeValuesAreRows(
        sourceInfo: SourceInfo,
        node: DeclaredPivotNodeValuesAreRows,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, _, sourceResolveTable, _) = sourceInfo
        val oldColumns = node.groupBy.map {
            sourceResolveTable.getSourceColumn(it.targetColumn.name) ?: Null
        }
        val orderBy = node.groupBy.toOrderByExpr(sourceResolveTable)
        val nodeColumnsValues = node.valuesAsColumns.values
        val aggregated = if (node.aggregations.isNotEmpty()) {
            node.aggregations.indices.map { index ->
                if (node.aggregations.size > 1) {
                    mutableListOf(stringLiteral(node.aggregations[index].rawExpression))
                } else {
                    mutableListOf()
                }
            }
        } else {
            listOf(DBDesignQueries.nullValues(nodeColumnsValues.size))
        }
        if (nodeColumnsValues.isEmpty() && !node.noValueLoading) {
            aggregated.forEach { it.add(Null) }
        }

        for (value in nodeColumnsValues) {
            node.aggregations.forEachIndexed { index, aggregation ->
                aggregated[index].add(
                    constructPivotFilter(
                        sourceResolveTable,
                        aliased as Table,
                        node.valuesAsColumns,
                        value,
                        aggregation,
                        flowSettings,
                        expressionCompiler,
                    )
                )
            }
        }

        val firstAggregated = aggregated.firstOrNull()
        return if (firstAggregated.isNullOrEmpty().not()) {
            // Non-empty aggregation rows are combined into one ordered union query
            val query = DBDesignQueries.orderedUnionQuery(
                aliased,
                aggregated,
                oldColumns,
                orderBy,
                node,
                nodeTable
            )
           sequenceOf(DesignDBInsertStatement(nodeTable, query))
        } else {
            aggregated.asSequence().map { aggregatedExpression ->
                createPivotInsertStatement(nodeTable,
                    this,
                    aliased,
                    oldColumns,
                    orderBy,
                    aggregatedExpression)
            }
        }
    }

    private fun executeRemoveDuplicatesNode(
        sourceInfo: SourceInfo,
        node: DeclaredRemoveDuplicatesNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable, _) = sourceInfo
        val groupByColumns = node.fieldsToCheck.mapNotNull {
            sourceResolveTable.getSourceColumn(it.name) as? Column
        }
        val query = DBDesignQueries.removeDuplicatesQuery(sourceColumns, aliased, groupByColumns, nodeTable)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    private fun executeSliceFieldsNode(
        sourceInfo: SourceInfo,
        node: DeclaredSliceFieldsNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, _, _, sourcePhysicalSchema) = sourceInfo
        val oldNameToPhysical = sourcePhysicalSchema.nonPreviewFields.associate { it.name to it.systemName }
        val columns = aliased.columns.associateBy { it.physicalName }
        val toSelect = ArrayList<Column>()
        columns["SYSTEM_ROW_ID"]?.let(toSelect::add)
        // resolve each preview field's old logical name to its physical column
        node.previewFields.mapNotNullTo(toSelect) { fieldInfo ->
            columns[oldNameToPhysical[fieldInfo.oldName]]
        }
        val query = addMetaAndSelect(aliased as ColumnSet, toSelect)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    private fun executeSortNode(
        sourceInfo: SourceInfo,
        node: DeclaredSortNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val (_, _, aliased, sourceColumns, sourceResolveTable) = sourceInfo
        val orderBy = node.sortBy.asList().toOrderByExpr(sourceResolveTable)
        val toSelect = setupNewSystemRowNumberForSourceColumns(sourceColumns, orderBy)
        val query = addMetaAndSelect(aliased as ColumnSet, toSelect)
            .orderBy(orderBy)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    private fun executeStandardizeNode(
        sourceInfo: SourceInfo,
        node: DeclaredStandardizeNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val (sourceTable, _, aliased, sourceColumns, sourceResolveTable) = sourceInfo
        val targetType = node.sourceColumn.parsedExpression?.type ?: PrimitiveType.default
        val valuesCompiled = node.artefactData.map { values ->
            values.map { v -> DBDesignQueries.literalValueQuery(v, targetType) }
        }
        val columnCompiled = expressionCompiler.toSqlExpression(
            sourceResolveTable,
            sourceTable,
            node.sourceColumn.parsedExpression ?: TypedEmpty,
            flowSettings
        ).expression as Column

        val query = DBDesignQueries.standardizeQuery(sourceColumns, aliased, columnCompiled, valuesCompiled, nodeTable)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    private suspend fun executeSubflowSourceNode(
        parentGraph: CompiledGraph,
        node: DeclaredSubflowSourceNode,
        nodeTable: Table,
        nodeProcessingStorage: NodeProcessingStorage
    ): Sequence<DesignDBInsertStatement> {
        val dependsOn = parentGraph.getDependsOnDeclared(node.dependsOn)
        val sourcesInfo = getSourcesInfo(dependsOn, node as CompiledNode, nodeProcessingStorage)
        val sourceInfo = sourcesInfo.firstOrNull() ?: error("no source found for $node")
        val query = addMetaAndSelect(sourceInfo.aliased as ColumnSet, sourceInfo.sourceColumns)
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }
}
