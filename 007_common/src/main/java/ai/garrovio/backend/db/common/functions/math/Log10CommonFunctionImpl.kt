/*
 * Builds the SQL for a base-10 logarithm as the dialect's ln(number) divided by ln(10.0). Both
 * come from FunctionProvider, and the quotient sits in the ELSE of a CASE that yields NULL when
 * number is zero or below.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * LOG10(number) - base 10 logarithm of number, computed as ln(number) / ln(10).
 * NULL: number is negative or zero.
 * ex. LOG10(2) = 0.301
 */
class Log10CommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * Only params[0] is used, so params must not be empty.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val number = params[0].expression
        val numerator = functionProvider.ln(number)
        // ln(10) is emitted as a SQL call on a double literal rather than a precomputed constant.
        // Example: number = 100 gives ln(100) / ln(10) = 2.
        val denominator = functionProvider.ln(10.0.doubleLiteral())

        // The guard compares against a long literal 0, so number = 0 or -5 yields NULL instead of
        // reaching ln.
        return CaseWhenElse(
            listOf(
                Expression.build { lessEq(number, 0L.longLiteral()) } to Null,
            ),
            Expression.build { numerator / denominator }
        )
    }
}
