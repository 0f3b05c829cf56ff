/*
 * Builds a string expression that replaces length characters of the input, counted from the
 * 1-based start, with the replacement, using the dialect's left, right, strlen and concat;
 * parameters are read by position as input, start, length, replacement.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.types.graph.settings.flow.FlowSettings

class StuffCommonFunctionImpl(private val functionProvider: FunctionProvider): FunctionImplBase{
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val start = params[1].expression
        val length = params[2].expression
        val replacement = params[3].expression

        return with(this.functionProvider){
            // part before start, the replacement, then what follows the replaced range
            val prefix = Expression.build { left(input, start - longLiteral(1L)) }
            // For input 'abcdef', start 3 and length 2, right keeps 6 - 2 - 3 + 1 = 2 characters,
            // 'ef', which follow the prefix 'ab' and the replacement.
            val suffix = right(input, Expression.build { strlen(input) - length - start + longLiteral(1L) })
            Expression.build { concat(prefix, replacement, suffix) }
        }
    }
}
