/*
 * Builds a SQL expression that rounds the first parameter up to the nearest multiple of the second
 * parameter's absolute value. It divides, floors the quotient through the dialect's
 * FunctionProvider, adds one step when a remainder is left, and scales back by the factor.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.DivideOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class CeilingCommonFunctionImpl(private val functionProvider: FunctionProvider) :
    FunctionImplBase {
    override fun build(
            params: List<ExpressionWithType>,
            flowSettings: FlowSettings
    ): Expression {
        // Casting to Float keeps the fractional part of the quotient, so comparing it with its
        // floor can detect a remainder.
        val value = Cast(params[0], PrimitiveType.Float)
        val factor = functionProvider.abs(params[1].expression)
        val div = Expression.build { value div factor } as DivideOp
        val floored = functionProvider.floor(div)
        // One extra step unless the quotient is already a whole multiple
        val cor = Expression.build {
            CaseWhenElse(
                conditions = listOf( (div eq floored) to doubleLiteral(0.0)),
                elseExpr = doubleLiteral(1.0)
            )
        }
        
        // Example: value 7 and factor -2 give factor 2, quotient 3.5, floor 3, correction 1,
        // result 8; value 6 gives quotient 3, floor 3, correction 0, result 6.
        return Expression.build { factor times (floored plus cor) }
    }
}
