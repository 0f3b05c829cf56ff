/*
 * Splits the input on a regex and returns the pieces as a JSON array by converting the array from
 * the provider's regexp split. The case flag is normalized with ToBooleanFunctionImpl and turned
 * into flags by isCaseSensitiveExpression.
 */
package ai.garrovio.backend.db.postgresql.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.isCaseSensitiveExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.backend.db.postgresql.functions.convert.ToBooleanFunctionImpl
import ai.garrovio.types.graph.settings.flow.FlowSettings

object SplitByRegexpFunctionImpl : FunctionImplBase {
  override fun build(
    params: List<ExpressionWithType>,
    flowSettings: FlowSettings
  ): Expression {
    val input = params[0].expression
    val regex = params[1].expression
    val caseSensitive = ToBooleanFunctionImpl.build(listOf(params[2]), flowSettings)
    // params[3] is passed as the maximum number of chunks, and flowSettings.systemSchema is handed
    // to regexpSplit alongside it.
    return PostgreSQLFunctionProvider.arrayToJson(PostgreSQLFunctionProvider.regexpSplit(
      input = input,
      delimiter = regex,
      flags = isCaseSensitiveExpression(caseSensitive),
      maxNumberOfChunks = params[3].expression,
      systemSchema = flowSettings.systemSchema
    ))
  }
}
