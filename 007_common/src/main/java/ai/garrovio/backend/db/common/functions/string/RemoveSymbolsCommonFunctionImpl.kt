/*
 * Builds a dialect call that strips a set of characters from a string, with the characters given
 * as one or more arguments.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class RemoveSymbolsCommonFunctionImpl(
    private val functionProvider: FunctionProvider
): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // With no characters to remove, the input expression is returned unchanged.
        if (params.size == 1) return params[0].expression

        // Several extra arguments are joined into one set. Params (s, "a", "b") become concat("a",
        // "b"), so removeSymbols gets a single string naming both.
        val toRemove =
            if (params.size == 2) params[1].expression
            else ExpressionBuilder.concat(*(1..(params.size - 1)).map { params[it].expression }.toTypedArray())

        return functionProvider.removeSymbols(params[0].expression, toRemove)
    }
}
