/*
 * Builds a regex-based string split expression by unpacking four positional arguments and
 * forwarding them, along with the flow's system schema, to FunctionProvider.regexpSplit.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.isCaseSensitiveExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class SplitByRegexpNonJsonCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
  override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
    val str = params[0].expression
    val regexp = params[1].expression
    // Slots are string, pattern, case flag, then max chunks; regexpSplit wants the flag before
    // maxChunks, so slots 2 and 3 are read out of list order.
    val maxChunks = params[3].expression
    val isCaseSensitive = isCaseSensitiveExpression(params[2].expression)
    return functionProvider.regexpSplit(
      str,
      regexp,
      isCaseSensitive,
      maxChunks,
      flowSettings.systemSchema,
    )
  }
}
