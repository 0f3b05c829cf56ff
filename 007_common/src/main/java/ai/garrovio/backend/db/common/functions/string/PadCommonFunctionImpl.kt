/*
 * Builds a padding expression that picks the dialect's left or right pad from a side argument
 * compared case-insensitively.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.EnumValue
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.settings.flow.FlowSettings

class PadCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
): FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val store = params[0].expression
        val char = params[1].expression
        val length = params[2].expression
        // An EnumValue is turned into a literal first so it can be lower-cased and compared as a
        // string. Any other expression keeps its original ExpressionWithType, type included.
        val type = with (params[3].expression) { if (this is EnumValue) ExpressionWithType(this.asLiteral()) else params[3] }

        // Only a side that lower-cases to "left" chooses leftPad, so "LEFT" becomes "left" and
        // pads on the left. Any other value, "right", a typo, or NULL (eq with NULL is not true),
        // falls through to rightPad.
        return Expression.build {
            CaseWhenElse(
                listOf(eq(LowerCommonFunctionImpl.build(listOf(type), flowSettings), stringLiteral("left")) to functionProvider.leftPad(store, char, length)),
                functionProvider.rightPad(store, char, length)
            )
        }
    }
}
