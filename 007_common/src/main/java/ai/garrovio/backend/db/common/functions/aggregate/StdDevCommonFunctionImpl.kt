/*
 * Builds a standard deviation aggregate of the first parameter through the injected
 * FunctionProvider. A Filter restricts the aggregate to rows where that same expression is not
 * null.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class StdDevCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {

    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // The IS NOT NULL condition checks the same expression that is aggregated, so rows with
        // NULL input are excluded before stdDev is computed. As elsewhere, an empty params list
        // throws IndexOutOfBoundsException.
        return Filter(
            functionProvider.stdDev(params[0].expression),
            IsNotNullOp(params[0].expression)
        )
    }
}
