/*
 * Builds a conditional variance: the first parameter is aggregated, and a Filter keeps only rows
 * where that value is not null and the second parameter holds.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.and
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Filter
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class VarianceIfCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val exp = functionProvider.variance(params[0].expression)
        // The second parameter is combined with `and` as-is, so it must be a boolean condition; a
        // list shorter than two throws when indexed.
        return Filter(exp,
            Op.build { isNotNull(params[0].expression) and params[1].expression })
    }
}
