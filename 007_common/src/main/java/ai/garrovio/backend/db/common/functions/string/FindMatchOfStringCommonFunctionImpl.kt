/*
 * Builds a SQL search for a plain string by reusing the injected regexp matcher. The second
 * parameter is run through the provider's regexpEscape, and the other three parameters pass
 * through in their places.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class FindMatchOfStringCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val findMatchOfRegexp: FunctionImplBase
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        return findMatchOfRegexp.build(
            listOf(
                params[0],
                ExpressionWithType(
                    expression = functionProvider.regexpEscape(params[1].expression),
                    expressionType = PrimitiveType.String
                ),
                params[2],
                params[3],
            ),
            flowSettings
        )
    }
}
