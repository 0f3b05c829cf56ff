/*
 * Builds a row-wise average across several argument expressions. The result type inferred by
 * AvgInRowFunction picks between two strategies. For numeric types it builds an explicit sum
 * divided by the count of non-null arguments. For Date and DateTime results, each argument is
 * converted to an epoch value, averaged with an in-row AVG aggregation, and turned back into a
 * timestamp.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.DivideOp
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.PlusOp
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.AggregationInRow
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.intLiteral
import ai.garrovio.expressions.functions.math.AvgInRowFunction
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

internal class AvgInRowCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Parameters whose type is null are left out of type inference, although they still take
        // part in the SQL.
        val resultType = AvgInRowFunction.inferReturnType(params.mapNotNull { it.type })
        return if (resultType != PrimitiveType.DateTime && resultType != PrimitiveType.Date) {
            // Nulls add nothing to the sum and are not counted
            val sum = params.fold(doubleLiteral(0.0) as Expression) { acc, param ->
                PlusOp(acc, Coalesce(param.expression, doubleLiteral(0.0)))
            }
            // For arguments (3, NULL, 5), the sum is 0+3+0+5=8 and the size is 0+1+0+1=2, so the
            // average is 4.
            val size = params.fold(intLiteral(0) as Expression) { acc, param ->
                PlusOp(acc, CaseWhenElse(listOf(IsNullOp(param.expression) to intLiteral(0)), intLiteral(1)))
            }
            // When every argument is NULL, or the list is empty, size is 0 and the result is NULL
            // rather than a division by zero.
            CaseWhenElse(listOf(EqOp(size, intLiteral(0)) to Null), DivideOp(sum, size))
        } else {
            // Dates are averaged as epoch values and converted back to a timestamp
            val timestamps = params.map {
                // Typed arguments are cast to the inferred Date or DateTime type before epoch.
                // Untyped ones are passed unchanged.
                functionProvider.epoch(
                    if (it.type == null) it.expression else Cast(
                        it.expression,
                        resultType
                    )
                )
            }
            // The to_timestamp name is written literally here, not obtained from functionProvider.
            CustomFunction("to_timestamp", AggregationInRow("AVG", timestamps))
        }
    }
}
