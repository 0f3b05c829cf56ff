/*
 * Builds an aggregate expression that sums, over the grouped rows, the product of the first two
 * parameters, using the dialect's sum function.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.TimesOp
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class SumProductCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Only the first two parameters are read; a list shorter than two throws when indexed, and
        // extra entries are ignored.
        val first = params[0]
        val second = params[1]
        return functionProvider.sum(TimesOp(first.expression, second.expression))
    }
}
