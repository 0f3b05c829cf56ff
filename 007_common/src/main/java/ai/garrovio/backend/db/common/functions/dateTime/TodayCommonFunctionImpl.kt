/*
 * Builds the SQL expression for a "today" function. When the flow settings carry a fixed current
 * date-time, that instant is formatted as a UTC yyyy-MM-dd string and handed, together with a
 * format literal, to the injected date function implementation. Otherwise the dialect's
 * FunctionProvider today expression is returned.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.datetime.CurrentDateTime
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

open class TodayCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val dateImpl: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The setting is a factory that is invoked and cast to CurrentDateTime. A null setting
        // leaves now null and selects the database date.
        val now = flowSettings.dateTime().now?.let {
            it() as CurrentDateTime
        }
        // A fixed "now" in the flow settings is turned into a date literal instead of the database's current date
        return if(now != null) {
            // dateTimeAsLong is divided by 1000 as milliseconds and read in UTC, so 86400000
            // becomes 86400 seconds, which gives 1970-01-02.
            val dateString = LocalDateTime.ofEpochSecond(now.dateTimeAsLong / 1000, 0, ZoneOffset.of(ZoneOffset.UTC.id))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            val dateParams = listOf(
                ExpressionWithType(stringLiteral(dateString), PrimitiveType.String),
                ExpressionWithType(stringLiteral("yyyy*MM*dd"), PrimitiveType.String),
            )
            // The literal is converted by the same date function that handles explicit date calls.
            dateImpl.build(dateParams, flowSettings)
        } else functionProvider.today()
    }
}
