/*
 * Builds a regular-expression match test that reads as false, rather than NULL, when either the
 * string or the pattern is NULL.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.and
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class MatchesCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val str = params[0].expression
        val pattern = params[1].expression
        val isCaseSensitive = params[2].expression

        // SQL AND gives false whenever one operand is false. A NULL str makes IsNotNullOp false,
        // so the whole result is false even though regexpLike on NULL would be unknown. The third
        // parameter is passed to the dialect unchanged as an expression.
        return and(
            and(IsNotNullOp(str), IsNotNullOp(pattern)),
            functionProvider.regexpLike(str, pattern, isCaseSensitive),
        )
    }
}
