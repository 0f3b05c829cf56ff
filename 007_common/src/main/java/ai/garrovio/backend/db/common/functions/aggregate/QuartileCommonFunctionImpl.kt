/*
 * Turns a quartile index, given as the second parameter, into an aggregate of the first. Index 0
 * gives min, 1 to 3 give the percentiles at 0.25, 0.5 and 0.75, 4 gives max, and anything else
 * gives NULL. Everything is emitted as one CASE expression, so the index may be a column or an
 * expression that the database evaluates.
 */
package ai.garrovio.backend.db.common.functions.aggregate

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhen
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Percentile
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class QuartileCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {

    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings,
    ): Expression {
        // CaseWhen compares params[1] with each long literal in turn. For example, index 2 matches
        // the third branch and yields Percentile(x, 0.5), while 5 or a NULL index matches no When
        // and falls through to Else(Null). All five aggregate branches are built regardless of the
        // index value.
        return CaseWhen(params[1].expression)
            .When(longLiteral(0), functionProvider.min(params[0].expression))
            .When(longLiteral(1),
                Percentile(params[0].expression, doubleLiteral(0.25)))
            .When(longLiteral(2),
                Percentile(params[0].expression, doubleLiteral(0.5)))
            .When(longLiteral(3),
                Percentile(params[0].expression, doubleLiteral(0.75)))
            .When(longLiteral(4), functionProvider.max(params[0].expression))
            .Else(Null)
    }
}
