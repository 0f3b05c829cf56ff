/*
 * Truncates a date, datetime or time value to a unit, choosing the PostgreSQL builder by the
 * value's primitive type.
 */
package ai.garrovio.backend.db.postgresql.functions.datetime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.postgresql.PostgreSQLFunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object DateTruncFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val dateTime = params[0]
        // Parameters arrive as value then unit, but both builders take the unit first; Time goes
        // to timeTrunc and every other type to dateTrunc.
        return if (dateTime.type == PrimitiveType.Time) {
            PostgreSQLFunctionProvider.timeTrunc(params[1].expression, dateTime.expression)
        } else {
            PostgreSQLFunctionProvider.dateTrunc(params[1].expression, dateTime.expression)
        }
    }
}
