/*
 * Builds the SQL quotient of the first two parameters, wrapped in a CASE that yields NULL when the
 * second parameter equals 0.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class QuotientCommonFunctionImpl(private val functionProvider: FunctionProvider): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Needs at least two parameters; any beyond the first two are ignored.
        val param1 = params[0].expression
        val param2 = params[1].expression
        val quotient = functionProvider.quotient(param1, param2)
        // A divisor of 0 makes the CASE give NULL instead of the dialect quotient, and any other
        // divisor falls through to that quotient.
        return CaseWhenElse(
            listOf(ExpressionBuilder.eq(param2, longLiteral(0)) to Null),
            quotient
        )
    }
}
