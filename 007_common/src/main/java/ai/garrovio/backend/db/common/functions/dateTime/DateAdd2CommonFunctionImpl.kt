/*
 * Adds an interval to a value that first has to be parsed as a date-time. The first parameter is
 * parsed by the injected date-time implementation using a fixed pattern, and the parse result is
 * tagged as DateTime. That result is then passed, together with the second and third parameters,
 * to the injected add implementation.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

open class DateAdd2CommonFunctionImpl(
    private val dateTimeImpl: FunctionImplBase,
    private val dateAddImpl: FunctionImplBase
) : FunctionImplBase {

    /**
     * At least three parameters are required, since indexes 0 to 2 are read without a check and
     * fewer would throw.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val dateExpr = dateTimeImpl.build(
            listOf(
                params[0],
                ExpressionWithType(stringLiteral("yyyy*MM*dd HH:mm:ss"), PrimitiveType.String),
                ExpressionWithType(SQLLiteralConstants.emptyStringLiteral, PrimitiveType.String)
            ),
            flowSettings
        )
        // The parsed value is labelled DateTime so that an add implementation which dispatches on
        // the first parameter's type treats it as a date-time.
        return dateAddImpl.build(
            listOf(
                ExpressionWithType(dateExpr, PrimitiveType.DateTime),
                params[1],
                params[2]
            ),
            flowSettings
        )
    }

}
