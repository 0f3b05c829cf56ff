/*
 * Builds the aggregate SQL expression for one pivot output column. It builds the comparison 'value
 * name' = source column as a typed expression and compiles it into a SQL filter. It then compiles
 * the aggregation with that filter attached. For example, a value named North on a region column
 * aggregates only rows where region equals 'North'.
 */
package ai.garrovio.backend.dataflow.processing.expression

import ai.garrovio.backend.db.common.AggregationConfig
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.expressions.declared.DeclaredValueExpression
import ai.garrovio.expressions.language.main.BinaryOperation
import ai.garrovio.expressions.language.main.Empty
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.graph.declared.DeclaredColumnValues
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings

fun constructPivotFilter(
    sourceResolveTable: ResolveTable,
    sourceTable: Table,
    columnValues: DeclaredColumnValues,
    value: CompiledField,
    aggregation: DeclaredValueExpression,
    flowSettings: FlowSettings,
    expressionCompiler: ExpressionCompiler,
): Expression {
    val sc = StringConst(value.name)
    val sourceColumnParsedExpression = columnValues.sourceColumn.parsedExpression
    // When the source column has no parsed expression, Empty stands on the right side, so the
    // comparison is still built.
    val condition = BinaryOperation(sc, sourceColumnParsedExpression?.expression ?: Empty, Eq)
    // Merges the source expression's type map with entries for the new string constant and the
    // comparison, so every node of the built tree has a type.
    val exprTypes =
        sourceColumnParsedExpression?.exprTypes.orEmpty() + 
        (sc to PrimitiveType.String) + 
        (condition to PrimitiveType.Boolean)
    val typedCondition = TypedGarrovioExpression(condition, exprTypes)
    val whereBuilder = expressionCompiler.toSqlExpression(sourceResolveTable, sourceTable, typedCondition, flowSettings).expression
    val parsedExpression = aggregation.parsedExpression ?: TypedEmpty
    // orderBy is left empty and aggregation is enforced; a missing aggregation expression falls
    // back to TypedEmpty.
    val expression = expressionCompiler.toSqlExpression(
        sourceResolveTable, sourceTable, parsedExpression, flowSettings,
        aggregationConfig = AggregationConfig(whereBuilder, orderBy = emptyList(), enforceAggregation = true)
    )
    return expression.expression
}
