/*
 * Builds a SQL boolean that is true when the first parameter equals any of the others, as an OR of
 * equality tests.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.OrOp
import ai.garrovio.backend.db.common.sqlBuilder.falseBooleanLiteral
import ai.garrovio.types.graph.settings.flow.FlowSettings

object InCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        // With no candidates the result is the literal false; for params [x, 'a', 'b'] the output
        // is 'a' = x OR 'b' = x.
        if (params.size < 2) {
            return falseBooleanLiteral
        }
        val string = params[0].expression
        return OrOp(
            params.drop(1).map {
                EqOp(
                    expr1 = it.expression,
                    expr2 = string,
                )
            }
        )
    }
}
