/*
 * Builds a split-by-separator expression by passing the separator through regexpEscape and
 * delegating to an injected regexp split implementation.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class SplitByStringCommonFunctionImpl(
  private val functionProvider: FunctionProvider,
  private val splitByRegexpImpl: FunctionImplBase,
) : FunctionImplBase {
  /**
   * The rebuilt list keeps the four-slot layout (string, pattern, flag, max chunks) that the
   * delegate indexes by position; only slot 1 is replaced, typed as String, and the rest pass
   * through.
   */
  override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
    val escaped = functionProvider.regexpEscape(params[1].expression)
    return splitByRegexpImpl.build(
      listOf(
        params[0],
        ExpressionWithType(escaped, PrimitiveType.String),
        params[2],
        params[3],
      ),
      flowSettings,
    )
  }
}
