/*
 * Builds the SQL for the current date-time. When the flow settings supply a clock, its reading is
 * frozen into a literal and parsed by the date-time implementation. Otherwise the dialect's own
 * now() is used.
 */
package ai.garrovio.backend.db.common.functions.dateTime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.types.datetime.CurrentDateTime
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

open class NowCommonFunctionImpl(private val functionProvider: FunctionProvider,
                                          private val dateTimeImpl: FunctionImplBase) : FunctionImplBase {

    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val now = flowSettings.dateTime().now
        return if (now != null) {
            // dateTimeAsLong is divided by 1000 and truncated, so 1_700_000_000_999 becomes second
            // 1_700_000_000 and sub-second precision is lost.
            val timestamp = now().dateTimeAsLong / 1000
            dateTimeImpl.build(listOf(ExpressionWithType(
                stringLiteral(LocalDateTime.ofEpochSecond(timestamp, 0, ZoneOffset.of(ZoneOffset.UTC.id)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))),
                PrimitiveType.String
            ), ExpressionWithType(
                stringLiteral("yyyy*MM*dd HH:mm:ss"),
                PrimitiveType.String
            )), flowSettings)
        } else {
            functionProvider.now()
        }
    }

}
