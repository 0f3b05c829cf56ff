/*
 * Turns any aggregation into its conditional form. It wraps the inner implementation's output in a
 * Filter whose condition is params[1].
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.types.graph.settings.flow.FlowSettings

public open class AggregationWithFilterImplBase(
    private val functionImpl: FunctionImplBase
) : FunctionImplBase {
    /**
     * For example, params [x, cond, order] give the inner build [x, order]. At least two
     * parameters are required, or indexing throws.
     */
    public override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The second parameter is the filter condition; the others go to the wrapped aggregation.
        return Filter(
            aggregation = functionImpl.build(listOf(params[0]) + params.drop(2), flowSettings),
            whereExpr = params[1].expression,
        )
    }
}
