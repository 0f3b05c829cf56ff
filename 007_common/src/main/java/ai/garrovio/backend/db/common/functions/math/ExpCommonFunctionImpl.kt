/*
 * Maps the exponential function straight onto the dialect's exp call for the first parameter, with
 * no cast or guard on its argument.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class ExpCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * flowSettings is not read here, and only the first parameter is used.
     */
    override fun build(
            params: List<ExpressionWithType>,
            flowSettings: FlowSettings
    ): Expression = functionProvider.exp(params[0].expression)
}
