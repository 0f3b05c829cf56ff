/*
 * Returns a new RowNum construct for the row-number function, ignoring the parameters and flow
 * settings, so any arguments passed in have no effect.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.RowNum
import ai.garrovio.types.graph.settings.flow.FlowSettings

object RowNumCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression = RowNum()
}
