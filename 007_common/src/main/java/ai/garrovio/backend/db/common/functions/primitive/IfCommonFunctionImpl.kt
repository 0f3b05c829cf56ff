/*
 * Turns a three-parameter conditional into a single-branch CASE WHEN ... ELSE expression, casting
 * both result branches to one common type derived from their declared types.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.expressions.type.utils.ExpressionTypeUtils
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object IfCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // An untyped branch falls back to PrimitiveType.default, so calculateIfResultType always
        // receives two non-null types.
        val firstResultType = params[1].type ?: PrimitiveType.default
        val secondResultType = params[2].type ?: PrimitiveType.default

        val expressionType = ExpressionTypeUtils.calculateIfResultType(firstResultType, secondResultType)

        // The condition in params[0] is used as given, and only the two result branches are cast
        // to the common type.
        return CaseWhenElse(
            listOf(
                params[0].expression to Cast(
                    params[1],
                    expressionType,
                ),
            ),
            Cast(
                params[2],
                expressionType,
            ),
        )
    }
}
