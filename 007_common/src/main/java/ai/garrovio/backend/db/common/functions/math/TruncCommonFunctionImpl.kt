package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * The implementation with these steps:
 *  1. Call the roundDown algorithm and store it.
 *  2. Call the roundUp algorithm and store it.
 *  3. Check if numberToCut > 0 if it's true then this indicates to return the roundDown otherwise return the roundUp.
 *  4. Finally if $afterCommaDecimals is ZERO, we should clear any post decimal value, so if-else it.
 */
open class TruncCommonFunctionImpl(
    private val roundUp: FunctionImplBase,
    private val roundDown: FunctionImplBase
): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val roundDownExpression = roundDown.build(params, flowSettings)
        val roundUpExpression = roundUp.build(params, flowSettings)
        val roundDownOrUpExpression = CaseWhenElse(
            listOf(
                ExpressionBuilder.greater(params[0].expression, doubleLiteral(0.0)) to roundDownExpression
            ),
            roundUpExpression
        )
        return CaseWhenElse(
            listOf(
                ExpressionBuilder.eq(params[1].expression, longLiteral(0)) to Cast(
                    ExpressionWithType(
                        roundDownOrUpExpression,
                        PrimitiveType.Float
                    ),
                    PrimitiveType.Integer
                )
            ),
            roundDownOrUpExpression
        )
    }
}
