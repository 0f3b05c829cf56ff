/*
 * Translates regex replacement into PostgreSQL regexp replacement and builds its flags string in
 * SQL from two boolean parameters. Both parameters are first normalized through
 * ToBooleanFunctionImpl. The case flag is then mapped by isCaseSensitiveExpression, and the
 * all-mentions flag becomes either g or an empty string.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.isCaseSensitiveExpression
import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.backend.db.postgresql.functions.convert.ToBooleanFunctionImpl
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ReplaceRegexpFunctionImpl : FunctionImplBase {
  override fun build(
    params: List<ExpressionWithType>,
    flowSettings: FlowSettings
  ): Expression {
    val input = params[0].expression
    val regex = params[1].expression
    val replacement = params[2].expression
    // The params are, in order: input, pattern, replacement, case flag and all-mentions flag.
    val caseSensitive = ToBooleanFunctionImpl.build(listOf(params[3]), flowSettings)
    // If allMentions is false or NULL, the CASE falls to the empty literal. No g flag is then
    // added, so PostgreSQL replaces only the first match.
    val allMentions = ToBooleanFunctionImpl.build(listOf(params[4]), flowSettings)
    return PostgreSQLFunctionProvider.regexpReplace(
      input = input,
      pattern = regex,
      replacement = replacement,
      flags = ExpressionBuilder.concat(
        isCaseSensitiveExpression(caseSensitive),
        CaseWhenElse(
          conditions = listOf(
            allMentions to stringLiteral("g")
          ),
          elseExpr = SQLLiteralConstants.emptyStringLiteral
        )
      )
    )
  }
}
