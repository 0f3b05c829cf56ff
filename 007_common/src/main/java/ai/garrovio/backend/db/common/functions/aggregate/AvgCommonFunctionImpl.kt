/*
 * Builds AVG over the first parameter. The value is first cast to PrimitiveType.Float, so the
 * average is taken over floating values.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

public open class AvgCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    public override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Parameters after the first are ignored. An empty list throws on params[0] before the
        // provider is called.
        return functionProvider.avg(
            Cast(params[0], targetType = PrimitiveType.Float)
        )
    }
}
