package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.min
import ai.garrovio.backend.db.common.sqlBuilder.systemRowNumberFunctionWithOrder
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.graph.declared.nodes.DeclaredGroupByNode
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlin.sequences.Sequence
import kotlin.sequences.filterNotNull
import kotlin.sequences.sequenceOf

/**
 * Generates SQL insert statements for declared nodes.
 */
class DesignNodeQueryManager : NodeQueryManager() {


    /** Computes GROUP BY aggregations and (optionally) a "Total" row. */
    private fun executeGroupByNode(
        sourceInfo: SourceInfo,
        node: DeclaredGroupByNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> = with(sourceInfo) {
        // Resolve the group-by columns in the source table
        val groupBy = node.groupBy.mapNotNull { sourceResolveTable.getSourceColumn(it.name) }

        val nodeDataSortBy = node.sortBy
        val aggregationsToOrderBy = nodeDataSortBy.filter { it.targetAggregation != null }

        val (aggregatedExpressions, aggregatedFields) = node.aggregationColumns.map { (field, value) ->
            val parsedExpression = value.parsedExpression ?: TypedEmpty
            val aggregatedExpr = expressionCompiler.toSqlExpression(
                resolveTable = sourceResolveTable,
                source = source,
                expression = parsedExpression,
                flowConfig = flowSettings,
                configuration =  DBDesignQueries.orderByAggregationConfig(alias = alias)
            )
            aggregatedExpr.expression to field
        }.unzip()

        val fieldsToOrderBy = nodeDataSortBy.mapNotNull { it.toCompiledSortBy() }.toOrderByExpr(sourceResolveTable)

        val systemRowIdColumn = sourceResolveTable.getSourceColumn("SYSTEM_ROW_ID")
            ?: throw IllegalArgumentException("System row id column is not found in source table")

        val rowIdSort =  fieldsToOrderBy + aggregatedExpressions
            .filter { it !is CustomFunction && it !is Filter }
            .map { OrderWithoutNull(it, SortKind.ASC) }

        val systemRowIdExpression = when {
            groupBy.isEmpty() && aggregatedExpressions.isEmpty() -> systemRowIdColumn
            rowIdSort.isEmpty() -> min(systemRowIdColumn)
            else -> systemRowNumberFunctionWithOrder(rowIdSort)
        }


        val mainQuery = DBDesignQueries.aggregationToGroupByQuery(
            aggregations = aggregationsToOrderBy,
            table = alias,
            groupBy = groupBy,
            aggregationFields = aggregatedFields,
            aggregationExpressions = aggregatedExpressions,
            orderBy = fieldsToOrderBy,
            targetTable = nodeTable,
            withSystemRowId = true,
            systemRowIdExpression = systemRowIdExpression,
        )

        sequenceOf(
            DesignDBInsertStatement(
                targetTable = nodeTable,
                sqlQuery = mainQuery,
            ),
            if (!node.addTotals || groupBy.isEmpty()) null
            else {
                DesignDBInsertStatement(
                    targetTable = nodeTable,
                    sqlQuery = alias.addMetaAndSelect(
                        // nulls for the group-by columns plus one for the system row id
                        DBDesignQueries.nullValues(count = groupBy.size + 1) + aggregatedExpressions
                    )
                )
            }
        ).filterNotNull()
    }

}
