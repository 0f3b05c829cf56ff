/*
 * Builds the array aggregate. The first parameter is the collected value, and any later
 * OrderByExpr parameters set its order. Both are passed to the FunctionProvider as one
 * OrderedExpression.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderedExpression
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

public open class ArrayCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    public override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Later parameters that are not OrderByExpr are dropped silently. For example, [x, ord1,
        // y] orders by ord1 only. An empty list throws at params[0].
        val orderByExpr = params.drop(1).map { it.expression }.filterIsInstance<OrderByExpr>()
        return functionProvider.array(OrderedExpression(params[0].expression, orderByExpr))
    }
}
