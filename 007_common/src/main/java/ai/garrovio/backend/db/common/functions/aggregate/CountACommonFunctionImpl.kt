/*
 * Counts the non-null values of the first parameter. It builds a plain count over that parameter
 * and wraps the count in a Filter whose condition is IS NOT NULL on the same expression.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.types.graph.settings.flow.FlowSettings

public object CountACommonFunctionImpl : FunctionImplBase {
    public override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Only the first parameter reaches the count, via take(1). An empty list throws at
        // params[0].
        return Filter(
            aggregation = CountCommonFunctionImpl.build(params.take(1), flowSettings),
            whereExpr = IsNotNullOp(params[0].expression)
        )
    }
}
