/*
 * Builds the SQL for a logarithm to any base as ln(number) / ln(base), using the dialect's ln from
 * FunctionProvider. A single CASE branch returns NULL whenever the number or the base is zero or
 * below, or the base is exactly 1; otherwise the quotient is returned.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * LOG(number, base) - logarithm of number to the given base, computed as ln(number) / ln(base).
 * NULL: base or number is a negative or zero, base is one.
 * ex: LOG(256, 2) = 8
 */
class LogCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * params[0] is the number and params[1] the base, so params must hold at least two elements.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val number = params[0].expression
        val base = params[1].expression
        val numerator = functionProvider.ln(number)
        // The denominator is built up front but is only reached through the ELSE branch below.
        val denominator = functionProvider.ln(base)

        return CaseWhenElse(
            listOf(
                Expression.build {
                    // The three conditions are OR-ed into one WHEN. Any one of them alone turns
                    // the whole result into NULL.
                    lessEq(number, 0L.longLiteral()) or
                            lessEq(base, 0L.longLiteral()) or
                            // A base of 1 gives ln(1) = 0, which would make the denominator zero.
                            // Example: LOG(256, 2) = ln(256) / ln(2) = 8, while LOG(5, 1) yields
                            // NULL.
                            eq(base, 1L.longLiteral())
                } to Null,
            ),
            Expression.build { numerator / denominator }
        )
    }
}
