/*
 * Builds the SQL lower-case expression for the lower function.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.LowerCase
import ai.garrovio.types.graph.settings.flow.FlowSettings

object LowerCommonFunctionImpl : FunctionImplBase {
    /**
     * Reads only the first parameter, so an empty list throws and any extra parameters are
     * ignored. flowSettings is not used. PadCommonFunctionImpl also calls this to normalise its
     * side argument.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        LowerCase(params[0].expression)
}
