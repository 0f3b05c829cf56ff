/*
 * Builds a SQL boolean test of whether the first string contains the second, and leaves the
 * dialect-specific matching to the injected FunctionProvider.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.and
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class ContainsCommonFunctionImpl(
    private val functionProvider: FunctionProvider
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        // Both IS NOT NULL checks are ANDed in front, so a null string or substring makes the
        // whole expression false rather than null; params[2] goes to the provider unchanged as
        // invokeKind.
        return and(
            and(
                IsNotNullOp(params[0].expression),
                IsNotNullOp(params[1].expression)
            ),
            functionProvider.contains(
                str = params[0].expression,
                substr = params[1].expression,
                invokeKind = params[2].expression,
            ))
    }
}
