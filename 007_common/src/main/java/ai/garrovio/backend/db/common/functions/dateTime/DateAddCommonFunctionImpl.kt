/*
 * Dispatches an add operation to the FunctionProvider call that matches the first parameter's
 * type. Date, DateTime and Time each have their own provider call. Any other type uses the date
 * variant.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class DateAddCommonFunctionImpl(
    private val functionProvider: FunctionProvider
) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        return when (params[0].type) {
            // The provider receives the parameters in reverse order, so params[2] comes first and
            // the typed value comes last. All three branches keep this order.
            PrimitiveType.Date -> functionProvider.dateAdd(params[2].expression, params[1].expression, params[0].expression)
            PrimitiveType.DateTime -> functionProvider.dateTimeAdd(params[2].expression, params[1].expression, params[0].expression)
            PrimitiveType.Time -> functionProvider.timeAdd(params[2].expression, params[1].expression, params[0].expression)
            else -> functionProvider.dateAdd(params[2].expression, params[1].expression, params[0].expression)
        }
    }
}
