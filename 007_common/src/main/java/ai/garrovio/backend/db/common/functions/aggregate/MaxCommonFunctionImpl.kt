/*
 * Builds a MAX aggregate of the first parameter by delegating to the injected FunctionProvider, so
 * the dialect decides the SQL form. flowSettings and any extra parameters are ignored.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class MaxCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {

    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // This needs at least one parameter. An empty list throws IndexOutOfBoundsException.
        return functionProvider.max(params[0].expression)
    }
}
