/*
 * Computes when a cron string next fires after the current moment, evaluated in UTC, and returns
 * null instead of throwing when the string cannot be parsed.
 */
package ai.garrovio.backend.repositories.flowjob

import java.text.ParseException
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.TimeZone

import kotlinx.serialization.Serializable
import org.quartz.CronExpression

@Serializable
data class JobSchedule(val cronString: String) {
    private fun cronExpression(): CronExpression {
        val cronExpression = CronExpression(cronString)
        // UTC is set so that firing times do not depend on the JVM's default zone.
        cronExpression.timeZone = TimeZone.getTimeZone(ZoneOffset.UTC)
        return cronExpression
    }

    private val nextStartDate: Date?
        get() {
            return try {
                val cronExpression = cronExpression()
                val now = Date()
                // If no later firing time is found, it falls back to the next time that does not
                // match the expression.
                cronExpression.getNextValidTimeAfter(now) ?: cronExpression.getNextInvalidTimeAfter(now)
            } catch (e: ParseException) {
                null
            } catch (e: DateTimeException) {
                null
            }
        }

    val nextStartDatetime: LocalDateTime?
        get() = nextStartDate?.toInstant()?.atZone(ZoneOffset.UTC)?.toLocalDateTime()
}
