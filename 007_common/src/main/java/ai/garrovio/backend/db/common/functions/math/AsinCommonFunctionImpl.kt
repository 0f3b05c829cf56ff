/*
 * Builds an asin call wrapped in a CASE expression, so out-of-domain inputs produce SQL NULL
 * instead of reaching the dialect's asin function.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.types.graph.settings.flow.FlowSettings

internal class AsinCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Only the first parameter is read and any others are ignored. An empty list throws
        // IndexOutOfBoundsException.
        val param = params[0].expression
        // Inputs outside [-1, 1] yield NULL
        return Expression.build {
            // The bounds are exclusive, so 1.5 gives NULL while 1 and -1 reach asin. The argument
            // expression appears twice in the generated SQL.
            CaseWhenElse(
                listOf(param.greater(longLiteral(1)).or(param.less(longLiteral(-1))) to Null),
                functionProvider.asin(param)
            )
        }
    }
}
