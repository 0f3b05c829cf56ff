/*
 * Builds the SQL expression for a date difference from three positional parameters: two operands
 * and a unit part. A unit given as a string literal is first turned into a bare enum token. The
 * operand types then choose which FunctionProvider method renders the dialect SQL.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.EnumValue
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class DateDiffCommonFunctionImpl(
    private val functionProvider: FunctionProvider
) : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        // Parameters are read by position with no size check, so a list shorter than three throws
        // IndexOutOfBoundsException.
        val date1 = params[0]
        val date2 = params[1]
        var part = params[2].expression
        // `DATEDIFF('DAY')` vs `DATEDIFF(DAY)` syntax.
        if (part is Literal && part.value is String) {
            part = EnumValue(part.value as String)
        }

        // Both Time goes to timeDiff and both Date goes to dateDiff; any other pair, such as Date
        // with DateTime or Time with Date, falls to the last branch.
        return if (date1.type == PrimitiveType.Time && date2.type == PrimitiveType.Time) {
            functionProvider.timeDiff(part, date1.expression, date2.expression)
        } else if (date1.type == PrimitiveType.Date && date2.type == PrimitiveType.Date) {
            functionProvider.dateDiff(part, date1.expression, date2.expression)
        } else {
            // Both sides are cast to DateTime so the dialect subtracts values of one type.
            functionProvider.dateTimeDiff(
                part,
                Cast(date1.expression, PrimitiveType.DateTime),
                Cast(date2.expression, PrimitiveType.DateTime)
            )
        }
    }
}
