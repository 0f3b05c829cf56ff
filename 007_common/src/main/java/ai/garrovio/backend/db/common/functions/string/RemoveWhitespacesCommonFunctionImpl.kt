/*
 * Builds whitespace removal by reusing a symbol-removal implementation with the space literal as
 * the only character to strip.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class RemoveWhitespacesCommonFunctionImpl(
    private val removeSymbols: FunctionImplBase,
): FunctionImplBase {
    /**
     * Which characters are actually removed depends on the removeSymbols implementation passed in.
     * Only params[0] is forwarded, so any extra parameters are dropped.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        removeSymbols.build(listOf(params[0], ExpressionWithType(SQLLiteralConstants.spaceStringLiteral, PrimitiveType.String)), flowSettings)
}
