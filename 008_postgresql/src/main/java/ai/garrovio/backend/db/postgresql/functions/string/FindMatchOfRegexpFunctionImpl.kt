/*
 * Returns a single regex match as a string. It builds the JSON array of all matches and selects
 * one element from it with a JSON path built in SQL.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object FindMatchOfRegexpFunctionImpl : FunctionImplBase {
  override fun build(
    params: List<ExpressionWithType>,
    flowSettings: FlowSettings
  ): Expression {
    // params[3] is the element index, and params 0 to 2 go on to FindMatchesOfRegexpFunctionImpl.
    // For example, index 2 produces the path $[2], which selects that element of the match array.
    val index = params[3].expression
    // JSON path selecting the match at the given index
    return PostgreSQLFunctionProvider.jsonExtract(
      FindMatchesOfRegexpFunctionImpl.build(params, flowSettings),
      ExpressionBuilder.concat(
        stringLiteral("$["),
        index,
        stringLiteral("]")
      ),
      PrimitiveType.String
    )
  }
}
