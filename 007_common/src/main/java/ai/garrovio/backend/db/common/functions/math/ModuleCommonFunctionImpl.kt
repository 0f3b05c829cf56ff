/*
 * Builds a SQL modulo of the first two parameters, returning NULL instead of the provider's module
 * expression when the divisor equals zero.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.types.graph.settings.flow.FlowSettings

class ModuleCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
  override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
    // Needs at least two parameters or indexing throws; any beyond the second are ignored.
    val param1 = params[0].expression
    val param2 = params[1].expression
    // Example: 7 and 3 give module(7, 3), while 7 and 0 hit the zero check and give NULL.
    val mod = functionProvider.module(param1, param2)
    // A zero divisor yields NULL
    return CaseWhenElse(Expression.build { listOf(eq(param2, 0L.longLiteral()) to Null) }, mod)
  }
}
