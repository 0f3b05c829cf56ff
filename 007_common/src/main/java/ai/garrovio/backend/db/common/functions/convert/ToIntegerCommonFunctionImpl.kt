/*
 * Builds the SQL expression that converts a value to Integer in two stages. First it reuses the
 * injected decimal conversion with the same parameters, so string parsing rules such as the
 * decimal separator apply unchanged. Then it passes that Float result to the injected trunc
 * function with 0 as its second argument and casts the outcome to Integer.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ToIntegerCommonFunctionImpl(
    private val toDecimalFunctionImpl: FunctionImplBase,
    private val truncFunctionImpl: FunctionImplBase,
) : ConversionFunctionImplBase {
    override val targetType = PrimitiveType.Integer as ExpressionType
    override val defaultParameterIndex = 2
    override fun buildInternal(
        valueParam: ExpressionWithType,
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        // Every extra parameter is forwarded, so the decimal conversion sees the same separator
        // argument that this call received.
        val floatExpression = toDecimalFunctionImpl.build(listOf(valueParam) + otherParams, flowSettings)
        // The trunc result is typed as Float so that the outer Cast converts from Float to
        // Integer.
        return Cast(
            ExpressionWithType(
                truncFunctionImpl.build(
                    listOf(
                        ExpressionWithType(floatExpression, PrimitiveType.Float),
                        ExpressionWithType(longLiteral(0L), PrimitiveType.Integer)
                    ), flowSettings
                ),
                PrimitiveType.Float
            ),
            PrimitiveType.Integer
        )
    }
}
