/*
 * Converts a value to an array expression through the conversion base, with the default in
 * parameter 1. A NULL result is cast to ArrayType.nullArray.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ToArrayCommonFunctionImpl(private val functionProvider: FunctionProvider) : ConversionFunctionImplBase {
    override val targetType: ExpressionType = ArrayType.nullArray

    override val defaultParameterIndex = 1

    override fun buildInternal(valueParam: ExpressionWithType, otherParams: Array<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val value = valueParam.expression
        // Arrays pass through unchanged, and strings are parsed with the dialect's parseArray. Any
        // other type is wrapped as a one-element JSON array with jsonArray.
        return when (valueParam.type) {
            is ArrayType ->
                value

            PrimitiveType.String ->
                functionProvider.parseArray(value)

            else ->
                functionProvider.jsonArray(arrayOf(value))
        }
    }
}
