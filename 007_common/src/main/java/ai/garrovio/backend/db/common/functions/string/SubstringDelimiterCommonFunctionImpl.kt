/*
 * Turns a substring-between-delimiters call into a regular-expression one: both delimiters pass
 * through the dialect's regexpEscape so their characters are not read as pattern syntax, then the
 * injected substringRegexpDelimiter builds the result.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class SubstringDelimiterCommonFunctionImpl(private val functionProvider: FunctionProvider, private val substringRegexpDelimiter: FunctionImplBase): FunctionImplBase{
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val startingDelimiterEscaped = functionProvider.regexpEscape(params[1].expression)
        val endingDelimiterEscaped = functionProvider.regexpEscape(params[2].expression)

        // The parameter order here must match what substringRegexpDelimiter reads; the escaped
        // delimiters are typed as String, while params[0] and params[3] go through with their
        // original types.
        return substringRegexpDelimiter.build(listOf(
            params[0],
            ExpressionWithType(startingDelimiterEscaped, PrimitiveType.String),
            ExpressionWithType(endingDelimiterEscaped, PrimitiveType.String),
            params[3]),
            flowSettings
        )
    }
}
