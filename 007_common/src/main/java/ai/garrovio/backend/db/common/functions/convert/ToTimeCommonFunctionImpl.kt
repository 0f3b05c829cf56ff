/*
 * Converts a value to a Time expression by source type. Strings are parsed by the injected time
 * implementation, which receives the value followed by every extra parameter in order. DateTime
 * values are cast directly to Time. Any other type produces SQL NULL.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ToTimeCommonFunctionImpl(
    private val timeFunctionImpl: FunctionImplBase
) : ConversionFunctionImplBase {
    override val targetType: ExpressionType
        get() = PrimitiveType.Time

    override val defaultParameterIndex: Int = 3

    override fun buildInternal(
        valueParam: ExpressionWithType,
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        val type = valueParam.type
        return when {
            type == PrimitiveType.String -> {
                // The spread keeps the extra parameters in their original order after the value,
                // so the time implementation sees the same argument layout the caller supplied.
                timeFunctionImpl.build(listOf(valueParam, *otherParams), flowSettings)
            }
            type == PrimitiveType.DateTime -> {
                Cast(valueParam, PrimitiveType.Time)
            }
            else -> Null
        }
    }
}
