/*
 * Builds a SQL expression that first narrows the input string to the part between a start regexp
 * and an end regexp, then looks for a regexp match inside that part. The two steps are the
 * injected FunctionImplBase instances, called in that order, so the first one's output becomes the
 * first parameter of the second.
 */
package ai.garrovio.backend.db.common.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.trueBooleanLiteral
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class ExtractCommonFunctionImpl(
    private val substringRegexpDelimiter: FunctionImplBase,
    private val findMatchOfRegexp: FunctionImplBase
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        // Expects at least five parameters in this order: source string, regexp to find, start
        // regexp, end regexp and the match to extract.
        val stringToExtractFrom = params[0]
        val regexpToFind = params[1]
        val regexpToStartFrom = params[2]
        val regexpToEndAt = params[3]
        val nthMatchToExtract = params[4]
        val subStringToExtractRegexpFrom = substringRegexpDelimiter.build(
            params =
            listOf(
                stringToExtractFrom,
                regexpToStartFrom,
                regexpToEndAt,
                ExpressionWithType(
                    expression = longLiteral(0),
                    expressionType = PrimitiveType.Integer
                )
            ),
            flowSettings
        )
        return findMatchOfRegexp.build(
            listOf(
                ExpressionWithType(
                    expression = Cast(
                        subStringToExtractRegexpFrom,
                        PrimitiveType.String
                    ),
                    expressionType = PrimitiveType.String
                ),
                regexpToFind,
                ExpressionWithType(
                    expression = trueBooleanLiteral,
                    expressionType = PrimitiveType.Boolean
                ),
                nthMatchToExtract,
            ),
            flowSettings
        )
    }
}
