/*
 * Produces SQL that takes a slice of the splitted array, escapes each element for use in a regular
 * expression, and joins the escaped pieces with delimiter through string_agg. The slice bounds
 * come from maxNumberOfChunks. copyWith and equalTo treat all four child expressions as the node's
 * parts.
 */
package ai.garrovio.backend.db.postgresql.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.MinusOp
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.RawExpression
import ai.garrovio.backend.db.common.sqlBuilder.TextColumnType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider

internal class SplitRemainderRegexp(
    val splitted: Expression,
    val delimiter: Expression,
    val flags: Expression,
    val maxNumberOfChunks: Expression
) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder.invoke {
            +"(SELECT string_agg(t.escaped, "
            +this@SplitRemainderRegexp.delimiter
            +") from (select "
            // regexpEscape is applied to the raw column reference split, which is the alias given
            // to the unnested elements further down.
            PostgreSQLFunctionProvider.regexpEscape(
                    RawExpression("split", TextColumnType())
            ).toQueryBuilder(this)
            +" as escaped from "
            +"unnest("
            // ArraySliced gets the bounds 1 and maxNumberOfChunks minus 1; for a maxNumberOfChunks
            // of 3 it receives 1 and 2. If no elements remain, string_agg yields NULL.
            ArraySliced(
                    this@SplitRemainderRegexp.splitted,
                    longLiteral(1L),
                    MinusOp(this@SplitRemainderRegexp.maxNumberOfChunks, longLiteral(1L))
            ).toQueryBuilder(this)
            +") as split) as t LIMIT 1 OFFSET 0)"
        }
    }

    override fun equalTo(other: Any?): Boolean {
        if (other is SplitRemainderRegexp) {
            if (splitted.equalTo(other.splitted) && delimiter.equalTo(other.delimiter) && flags.equalTo(other.flags) && maxNumberOfChunks.equalTo(other.maxNumberOfChunks)) {
                return true
            }
        }
        return super.equalTo(other)
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return SplitRemainderRegexp(transformer(splitted), transformer(delimiter), transformer(flags), transformer(maxNumberOfChunks))
    }
}
