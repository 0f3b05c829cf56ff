/*
 * Builds a SQL concatenation of every parameter expression in the given order, with no null
 * handling or type conversion of its own; an empty parameter list is passed on as an empty
 * argument array.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ConcatCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        return ExpressionBuilder.concat(
            *params.map { it.expression }.toTypedArray()
        )
    }
}
