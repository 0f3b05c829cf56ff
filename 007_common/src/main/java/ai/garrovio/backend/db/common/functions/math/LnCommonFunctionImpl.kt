/*
 * Builds the SQL for a natural logarithm. The dialect's ln call from FunctionProvider is wrapped
 * in a CASE whose only WHEN branch returns NULL for arguments at or below zero.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * LN(number) - natural logarithm of number.
 * NULL: number is negative or zero.
 * ex. LN(1) = 0
 */
class LnCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * Only params[0] is read, so params must have at least one element. flowSettings does not
     * affect the result.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val number = params[0].expression
        // For number = -3 the WHEN matches and yields NULL. For number = 1 the ELSE branch yields
        // ln(1) = 0.
        return CaseWhenElse(
            listOf(
                Expression.build { lessEq(number, 0L.longLiteral()) } to Null,
            ),
            functionProvider.ln(number)
        )
    }
}
