/*
 * Builds a JSON array of every regex match in the input, using PostgreSQL regexp matching with a
 * flags string chosen in SQL. A null match result or a null pattern yields an empty array instead
 * of null. The count and single-match functions build on this output.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.backend.db.postgresql.complexFunctions.EmptyArray
import ai.garrovio.types.graph.settings.flow.FlowSettings

object FindMatchesOfRegexpFunctionImpl : FunctionImplBase {
  override fun build(
    params: List<ExpressionWithType>,
    flowSettings: FlowSettings
  ): Expression {
    val input = params[0].expression
    val regex = params[1].expression
    // The case flag is used directly as a SQL condition, without the ToBooleanFunctionImpl
    // conversion that the replace and split functions apply.
    val caseSensitive = params[2].expression
    // always match globally, ignoring case unless case sensitive
    val global = CaseWhenElse(
      conditions = listOf(
        caseSensitive to stringLiteral("g")
      ),
      elseExpr = stringLiteral("gi")
    )
    // For example, a true case flag gives the flags g, while false or NULL falls through to the
    // else branch, which gives gi.
    val expression = PostgreSQLFunctionProvider.regexpMatches(input, regex, global)
    // Checking the regex as well as the match result makes a null pattern return an empty array,
    // so callers never receive NULL here.
    return CaseWhenElse(
      conditions = listOf(
        or(IsNullOp(expression), IsNullOp(regex)) to EmptyArray()
      ),
      elseExpr = PostgreSQLFunctionProvider.toJson(expression)
    )
  }
}
