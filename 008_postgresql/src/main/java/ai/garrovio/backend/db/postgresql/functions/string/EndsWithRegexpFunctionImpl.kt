/*
 * Tests whether the input ends with a regex match by wrapping the pattern in an end-anchored form
 * and delegating to the shared matches implementation.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object EndsWithRegexpFunctionImpl : FunctionImplBase {
  override fun build(
    params: List<ExpressionWithType>,
    flowSettings: FlowSettings
  ): Expression {
    // For example, the pattern ab|c becomes .*?(ab|c)$. The group keeps every alternative under
    // the $ anchor. Without it, only c would have to end the input.
    val input = params[0]
    // params[2] is passed through untouched as the case-sensitivity argument of matchesImpl.
    val caseSensitive = params[2]
    // anchor the pattern to the end of the input
    return PostgreSQLString.matchesImpl.build(listOf(
      input,
      ExpressionWithType(ExpressionBuilder.concat(
        stringLiteral(".*?("),
        params[1].expression,
        stringLiteral(")$")
      ), PrimitiveType.String),
      caseSensitive
    ), flowSettings)
  }
}
