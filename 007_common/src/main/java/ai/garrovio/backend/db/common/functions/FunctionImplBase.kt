/*
 * Contract for rendering one function call: from the typed argument expressions and the flow
 * settings, build the resulting SQL expression.
 */
package ai.garrovio.backend.db.common.functions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.types.graph.settings.flow.FlowSettings

interface FunctionImplBase {
    fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression
}
