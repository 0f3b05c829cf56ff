/*
 * Builds element access on a collection, with the first parameter as the collection and the second
 * as the index; the injected FunctionProvider renders the dialect-specific SQL.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class AtCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // Needs at least two parameters, or an IndexOutOfBoundsException is thrown; parameters
        // after the second are ignored.
        val input = params[0].expression
        val index = params[1].expression

        return functionProvider.arrayAccess(input, index)
    }
}
