/*
 * Builds a Percentile construction whose first argument is the value expression and whose second
 * is the percentile fraction, both taken as given from the parameters.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Percentile
import ai.garrovio.types.graph.settings.flow.FlowSettings

object PercentileCommonFunctionImpl : FunctionImplBase {

    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // This needs two parameters, and fewer throws IndexOutOfBoundsException. No type or range
        // check is made on either expression here.
        return Percentile(params[0].expression, params[1].expression)
    }
}
