/*
 * Compiles a filter node's expression into a WHERE condition. It then wraps that condition, the
 * source columns and any aggregations the compiler reports into a filter query for the node's
 * table. In RemoveFiltered mode the condition is negated, so rows that match it are dropped
 * instead of kept.
 */
package ai.garrovio.backend.dataflow.processing.expression

import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.FilterQuery
import ai.garrovio.backend.db.common.sqlBuilder.not
import ai.garrovio.core.graph.introspection.kind.enums.FilterMode
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.types.graph.settings.flow.FlowSettings

fun buildFilterQuery(
    expressionCompiler: ExpressionCompiler,
    resolveTable: ResolveTable,
    sourceTable: Table,
    parsedExpression: TypedGarrovioExpression,
    flowSettings: FlowSettings,
    node: DeclaredFilterNode,
    sourceColumns: List<Column>,
    nodeTable: Table,
    isDesignTime: Boolean
): FilterQuery {
    var (whereBuilder, aggregations) = expressionCompiler.toSqlExpression(resolveTable, sourceTable, parsedExpression, flowSettings)
    // equalCondition is applied before any negation, so not wraps its result rather than the raw
    // compiled expression.
    whereBuilder = DBDesignQueries.equalCondition(whereBuilder)
    if (node.mode == FilterMode.RemoveFiltered)
        whereBuilder = not(whereBuilder)

    // The cast to Op throws ClassCastException if the condition built above is not an Op.
    val query = DBDesignQueries.filterQuery(sourceColumns, sourceTable, whereBuilder as Op, node, aggregations, nodeTable, isDesignTime)
    return query
}
