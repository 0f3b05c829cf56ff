/*
 * Builds a starts-with test in SQL: it cuts the string's prefix to the candidate's length and
 * compares that prefix with the candidate through CompareStringCommonFunctionImpl, guarded by
 * non-null checks on both inputs.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.and
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class StartsWithStringCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
  override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
    val str = params[0].expression
    val sub = params[1].expression
    val lengthExpr = functionProvider.strlen(sub)
    // E.g. str 'Hello', sub 'He': strlen gives 2, left yields 'He', which is then compared with
    // 'He', with params[2] passed on as the comparison's third argument.
    val leftExpr = functionProvider.left(str, lengthExpr)

    return and(
      and(
        IsNotNullOp(str),
        IsNotNullOp(sub),
      ),
      CompareStringCommonFunctionImpl.build(
        listOf(
          ExpressionWithType(leftExpr, PrimitiveType.String),
          params[1],
          params[2],
        ),
        flowSettings,
      ),
    )
  }
}
