/*
 * Builds a row-wise maximum across several expressions in which NULL inputs are skipped rather
 * than turning the whole result into NULL.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.expressions.functions.math.MaxInRowFunction
import ai.garrovio.types.graph.settings.flow.FlowSettings

class MaxInRowCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
  override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
    // The return type comes from the non-null parameter types, and every argument is cast to it so
    // greatest compares like types.
    val resultType = MaxInRowFunction.inferReturnType(params.mapNotNull { it.type })

    // Null parameters fall back to the first non-null one so they don't nullify the result
    val actualParam = Coalesce(params.map { Cast(it.expression, resultType) })
    // Example: a=NULL, b=5, c=3 gives fallback 5, so greatest(5, 5, 3) is 5; if all are NULL the
    // fallback is NULL and so is the result.
    return functionProvider.greatest(*Array(params.count()) {
      Coalesce(Cast(params[it].expression, resultType), actualParam)
    })
  }
}
