/*
 * Builds a SQL boolean test of whether the first string ends with the second. It cuts the input's
 * tail to the length of the search string, then passes that tail, the search string and the
 * original third parameter to CompareStringCommonFunctionImpl, all guarded by null checks.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNotNullOp
import ai.garrovio.backend.db.common.sqlBuilder.and
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class EndsWithStringCommonFunctionImpl(
    private val functionProvider: FunctionProvider
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        val inputString = params[0].expression
        val searchString = params[1].expression
        val startsFrom = functionProvider.strlen(searchString)
        // For input 'report.CSV' and search '.csv', strlen gives 4 and right returns '.CSV', which
        // then matches or not depending on how params[2] selects the comparison.
        val substringExpr = functionProvider.right(str = inputString, len = startsFrom)
        return and(
            and(
                IsNotNullOp(inputString),
                IsNotNullOp(searchString)
            ),
            CompareStringCommonFunctionImpl.build(
                listOf(
                    ExpressionWithType(
                        expression = substringExpr,
                        expressionType = PrimitiveType.String
                    ),
                    params[1],
                    params[2],
                ),
                flowSettings
            )
        )
    }
}
