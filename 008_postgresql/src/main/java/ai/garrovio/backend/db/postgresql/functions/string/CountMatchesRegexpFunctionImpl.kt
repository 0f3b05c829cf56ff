/*
 * Counts regex matches in SQL by taking the JSON array length of the match list that
 * FindMatchesOfRegexpFunctionImpl builds, and replaces a null length with zero.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object CountMatchesRegexpFunctionImpl : FunctionImplBase {
  override fun build(
    params: List<ExpressionWithType>,
    flowSettings: FlowSettings
  ): Expression {
    // The params are forwarded unchanged, so they must follow the layout
    // FindMatchesOfRegexpFunctionImpl reads: input, pattern, case flag.
    val expression = PostgreSQLFunctionProvider.jsonArrayLength(FindMatchesOfRegexpFunctionImpl.build(params, flowSettings))
    // A length that evaluates to NULL yields 0 instead, so callers always get a number.
    return CaseWhenElse(
      listOf(
        IsNullOp(expression) to longLiteral(0L)
      ),
      expression
    )
  }
}
