/*
 * Builds a dialect round call on the first parameter cast to Float, with the second parameter's
 * expression passed through unchanged as the other argument.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class RoundCommonFunctionImpl(
    private val functionProvider: FunctionProvider
): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The cast takes the whole first ExpressionWithType, not just its expression, and fewer
        // than two parameters throws on indexing.
        return functionProvider.round(Cast(params[0], PrimitiveType.Float), params[1].expression)
    }
}
