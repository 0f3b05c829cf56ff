/*
 * Builds the SQL expression for reversing a string by handing the first argument's expression to
 * the dialect's FunctionProvider.reverse.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class ReverseCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
  override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
    // Only params[0] is read; further arguments and flowSettings are ignored.
    return functionProvider.reverse(params[0].expression)
  }
}
