/*
 * Builds the SQL expression that converts a value to DateTime, choosing by the value's static
 * type: String values are delegated to the injected date-time function along with every extra
 * parameter, Date values are cast directly, and any other type yields SQL NULL.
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

open class ToDateTimeCommonFunctionImpl(
    private val dateTimeFunctionImpl: FunctionImplBase,
) : ConversionFunctionImplBase {
    override val targetType = PrimitiveType.DateTime as ExpressionType
    override val defaultParameterIndex = 3
    override fun buildInternal(
        valueParam: ExpressionWithType,
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression = when (valueParam.type) {
        // The value is put first so the delegate receives it ahead of the remaining parameters,
        // which keep their original order.
        PrimitiveType.String -> dateTimeFunctionImpl.build(listOf(valueParam) + otherParams, flowSettings)
        PrimitiveType.Date -> Cast(valueParam, PrimitiveType.DateTime)
        else -> Null
    }
}
