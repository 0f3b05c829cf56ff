/*
 * Maps the upper-case function to an UpperCase node over the first parameter; as a stateless
 * object it can be shared, and any further parameters are ignored.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.UpperCase
import ai.garrovio.types.graph.settings.flow.FlowSettings

object UpperCommonFunctionImpl: FunctionImplBase{
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        return UpperCase(params[0].expression)
    }
}
