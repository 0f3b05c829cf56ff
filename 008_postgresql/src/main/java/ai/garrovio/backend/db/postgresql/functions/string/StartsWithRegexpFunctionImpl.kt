/*
 * Builds an SQL test of whether a string begins with a regex. The prefix is wrapped as
 * ^(prefix).*?, and then the item, the wrapped pattern and the case-sensitivity flag go to
 * PostgreSQLString.matchesImpl.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object StartsWithRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val item = params[0]
        val startsWithVal = params[1].expression
        val isCaseSensitive = params[2]
        // The pattern is concatenated in SQL, so the prefix can be any expression. For a prefix of
        // ab, the pattern becomes ^(ab).*?, which accepts abc and rejects cab.
        val startsWithRegexVal = Expression.build {
            concat(
                stringLiteral("^("),
                startsWithVal,
                stringLiteral(").*?")
            )
        }
        return PostgreSQLString.matchesImpl.build(listOf(
            item,
            ExpressionWithType(
                startsWithRegexVal,
                PrimitiveType.String
            ),
            isCaseSensitive
        ), flowSettings)
    }
}
