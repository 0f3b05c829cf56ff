/*
 * Extracts the index-th capture lying between two regex delimiters. A pattern is assembled in SQL
 * from the delimiters, and regexp_matches with the g flag collects every match. The result is
 * converted to JSON, and a path built from index selects one element as a string. A missing start
 * delimiter anchors the capture at the beginning of the input, and a missing end delimiter anchors
 * it at the end.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object SubstringRegexpDelimiterFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val startingDelimiter = params[1].expression
        val endingDelimiter = params[2].expression
        val index = params[3].expression

        val startingPattern = CaseWhenElse(
            listOf(PostgreSQLFunctionProvider.isMissing(startingDelimiter) to stringLiteral("^(")),
            Expression.build { concat(stringLiteral(".*?("), startingDelimiter) }
        )

        val endingPattern = CaseWhenElse(
            listOf(PostgreSQLFunctionProvider.isMissing(endingDelimiter) to stringLiteral(")$")),
            Expression.build { concat(endingDelimiter, stringLiteral(").*?")) }
        )

        // The capture group opens in startingPattern and closes in endingPattern, so the three
        // parts must stay in this order. With delimiters x and y the pattern is .*?(x.*?y).*?, and
        // when both are missing it is ^(.*?)$.
        val pattern = Expression.build {
            concat(
                startingPattern,
                stringLiteral(".*?"),
                endingPattern
            )
        }

        // index is spliced into a JSON path, so an index of 0 yields $[0].
        return PostgreSQLFunctionProvider.jsonExtract(
            PostgreSQLFunctionProvider.toJson(
                PostgreSQLFunctionProvider.regexpMatches(
                    input,
                    pattern,
                    stringLiteral("g")
                )
            ),
            ExpressionBuilder.concat(
                stringLiteral("$["),
                index,
                stringLiteral("]")
            ),
            PrimitiveType.String
        )
    }
}
