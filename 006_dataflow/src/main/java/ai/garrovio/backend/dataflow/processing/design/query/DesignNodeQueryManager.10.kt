package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.expression.unpivotNodeGetColumns
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.SYSTEM_ROW_NUMBER_FUNCTION
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.setupNewSystemRowNumberForSourceColumns
import ai.garrovio.graph.declared.nodes.CompiledUnnestField
import ai.garrovio.graph.declared.nodes.DeclaredUnnestNode
import ai.garrovio.graph.declared.nodes.DeclaredUnpivotNode
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode
import ai.garrovio.types.graph.settings.flow.FlowSettings

class DesignNodeQueryManager : NodeQueryManager() {

    private fun executeUnnestNode(
        sourceInfo: SourceInfo,
        node: DeclaredUnnestNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val sourceTableName = sourceInfo.component3()
        val sourceColumns = sourceInfo.component4()
        val sourceResolveTable = sourceInfo.component5()

        val functionProvider = expressionCompiler.functionProvider

        val unnestFields = node.unnestFields

        val arraysToExpand =
            ArrayList<Pair<Int, PhysicalType?>>(unnestFields.size)

        val destination = ArrayList<Pair<String, Pair<CompiledUnnestField, Expression>>>()

        unnestFields.forEach {
            sourceResolveTable.getSourceColumn(it.sourceColumn.name)?.let { column ->
                check(column is Column)
                val functionCall = DBDesignQueries.unnestSingleField(
                    it.jsonPath,
                    it.shouldExpand,
                    it.targetField.type,
                    column,
                    functionProvider
                )

                val columnName = column.physicalName
                destination.add(columnName to (it to functionCall))
            }
        }

        val newColumns = LinkedHashMap<String, MutableList<Pair<CompiledUnnestField, Expression>>>()
        destination.forEach { (columnName, pair) ->
            newColumns.getOrPut(columnName) { mutableListOf() }.add(pair)
        }

        val query = if (newColumns.isEmpty()) {
            addMetaAndSelect(sourceTableName, sourceColumns)
        } else {
            // Tracks the select-list position recorded for each array to expand
            var offset = 0
            offset = MetaColumnUtils.getMetaColumnsSize(true) + 1
            val columns = sourceColumns
                .filterNot {
                    it.physicalName == "SYSTEM_ROW_ID"
                }
                .flatMap { c ->
                    val newColumnsToEmit = newColumns[c.physicalName]
                    offset++
                    val additionalExpressions =
                        if (newColumnsToEmit != null) {
                            newColumnsToEmit.map { (unnestField, expr) ->
                                if (unnestField.shouldExpand) {
                                    arraysToExpand.add(offset to unnestField.targetField.type)
                                }
                                offset++
                                expr
                            }
                        } else {
                            emptyList()
                        }

                    listOf(c) + additionalExpressions
                }

            val selectColumns =
                MetaColumnUtils.defaultValues() + SYSTEM_ROW_NUMBER_FUNCTION + columns

            functionProvider.expandArraysQuery(
                arraysToExpand,
                sourceTableName,
                selectColumns,
                nodeTable.filterOutIdColumns()
            ).limit(flowSettings.sample().samplingSizeOrDefault)
        }
        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    private fun executeUnpivotNode(
        sourceInfo: SourceInfo,
        node: DeclaredUnpivotNode,
        nodeTable: Table,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {
        val sourceTableName = sourceInfo.component3()
        val sourceResolveTable = sourceInfo.component5()

        val columnsToBecomeRows = unpivotNodeGetColumns(node, sourceResolveTable)
        val oldColumns = node
            .oldColumns
            .map { sourceResolveTable.getSourceColumn(it.name) }

        val sourceColumnNamesToBeUnchanged = oldColumns
            .map { it as? Column }

        val query =
            if (columnsToBecomeRows.isEmpty()) {
                val columns = buildList {
                    add(SYSTEM_ROW_NUMBER_FUNCTION)
                    addAll(sourceColumnNamesToBeUnchanged.filterNotNull())
                }
                addMetaAndSelect(sourceTableName, columns)
            } else {
                val unpivotTable = DBDesignQueries.unpivotQuery(
                    columnsToBecomeRows,
                    sourceColumnNamesToBeUnchanged,
                    sourceTableName,
                    node.valueColumnType,
                    nodeTable,
                    true
                )

                unpivotTable.limit(flowSettings.sample().samplingSizeOrDefault)
            }

        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

    private fun executeWindowExpressionNode(
        sourceInfo: SourceInfo,
        node: DeclaredWindowExpressionNode,
        nodeTable: Table
    ): Sequence<DesignDBInsertStatement> {
        val sourceTableName = sourceInfo.component3()
        val sourceColumns = sourceInfo.component4()
        val sourceResolveTable = sourceInfo.component5()
        val sourcePhysicalSchema = sourceInfo.component6()

        val (expr, orderBy) = windowNodeProcessing(node, sourceResolveTable)
        val columns = putInCorrectPosition(
            node.newField,
            sourceColumns,
            expr,
            sourcePhysicalSchema,
            true
        )

        val selectColumns = columns.setupNewSystemRowNumberForSourceColumns(orderBy)

        val query = addMetaAndSelect(sourceTableName, selectColumns)
            .orderBy(orderBy)

        return sequenceOf(DesignDBInsertStatement(nodeTable, query))
    }

}
