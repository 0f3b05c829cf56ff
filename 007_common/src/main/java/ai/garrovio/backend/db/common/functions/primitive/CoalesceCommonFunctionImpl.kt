/*
 * Builds a COALESCE expression in which every argument is cast to one shared type, so the fallback
 * values yield a consistent result type.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.expressions.functions.primitive.CoalesceFunction
import ai.garrovio.types.graph.settings.flow.FlowSettings

object CoalesceCommonFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // Parameters whose type is null are left out of type inference but still appear in the
        // output, where each one is cast to the inferred type.
        val expressionType = CoalesceFunction.inferReturnType(
            params.mapNotNull { it.type }
        )
        val castedParams = params.map { Cast(it, expressionType) }

        return Coalesce(castedParams)
    }
}
