/*
 * Produces an IS NULL predicate on the first parameter through the ExpressionBuilder DSL, without
 * looking at its declared type or any further parameters.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object IsNullCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression = with(ExpressionBuilder) { params[0].expression.isNull() }
}
