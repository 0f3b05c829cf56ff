package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlinx.serialization.json.Json
import java.sql.ResultSet
import java.sql.Time
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.OffsetTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.UUID

/**
 * How a dialect names its SQL types and moves values of them through JDBC. The defaults are standard SQL;
 * dialects override what they spell or store otherwise.
 */
abstract class DataTypeProvider {
    open fun integerType(): String = "INT"
    open fun integerAutoincType(): String = "INT AUTO_INCREMENT"
    open fun ubyteType(): String = "SMALLINT"
    open fun byteType(): String = "TINYINT"
    open fun shortType(): String = "SMALLINT"
    open fun longType(): String = "BIGINT"
    open fun longAutoincType(): String = "BIGINT AUTO_INCREMENT"
    open fun floatType(): String = "FLOAT"
    open fun doubleType(): String = "DOUBLE PRECISION"
    open fun booleanType(): String = "BOOLEAN"
    open fun uuidType(): String = "BINARY(16)"
    open fun binaryType(): String = "BLOB"
    open fun binaryType(length: Int): String = "VARBINARY($length)"
    open fun blobType(): String = "BLOB"
    open val blobAsStream: Boolean get() = false
    open fun textType(): String = "TEXT"
    open fun dateType(): String = "DATE"
    open fun dateTimeType(): String = "TIMESTAMP"
    open fun timeType(): String = "TIME"
    open fun jsonType(): String = "JSON"
    open fun arrayType(): String = "JSON"

    open fun uuidToDB(value: UUID): Any = value.toString()

    /** A JSON document as the JDBC driver takes it. */
    open fun jsonToDb(obj: Any?): Any? = obj?.toString()

    /** A JSON array as the JDBC driver takes it. */
    open fun arrayToDb(arr: Any?): Any? = arr?.toString()

    fun isJSONValid(value: String): Boolean = runCatching { Json.parseToJsonElement(value) }.isSuccess

    /** A column default value as the dialect writes it in DDL. */
    open fun processForDefaultValue(e: Any): String = e.toString()

    /** Characters to escape in string literals, and what replaces each. */
    open val charsToEscapeInString: Map<Char, String> get() = mapOf('\'' to "''")

    /** The single escape when [charsToEscapeInString] holds one. */
    val singleCharToEscape: Pair<String, String>
        get() = charsToEscapeInString.entries.single().let { it.key.toString() to it.value }

    /** An enumeration value as the dialect writes it (date parts, format names). */
    open fun convertEnum(value: String): String = value

    open fun readDt(rs: ResultSet, index: Int): Any? = rs.getTimestamp(index)?.toLocalDateTime()

    open fun readTime(rs: ResultSet, index: Int): Any? = rs.getObject(index)?.let { timeValueFromDB(it) }

    open fun dtValueFromDB(value: Any, flowSettings: FlowSettings? = null): ZonedDateTime = when (value) {
        is ZonedDateTime -> value
        is OffsetDateTime -> value.toZonedDateTime()
        is LocalDateTime -> value.atZone(ZoneOffset.UTC)
        is Instant -> value.atZone(ZoneOffset.UTC)
        is Date -> value.toInstant().atZone(ZoneOffset.UTC)
        is String -> LocalDateTime.parse(value.replace(' ', 'T')).atZone(ZoneOffset.UTC)
        else -> error("Unexpected value of type DateTime: $value of ${value::class.qualifiedName}")
    }

    open fun dateValueFromDB(value: Any, flowSettings: FlowSettings? = null): LocalDate = when (value) {
        is LocalDate -> value
        is java.sql.Date -> value.toLocalDate()
        is Date -> value.toInstant().atZone(ZoneOffset.UTC).toLocalDate()
        is LocalDateTime -> value.toLocalDate()
        is String -> LocalDate.parse(value)
        else -> error("Unexpected value of type Date: $value of ${value::class.qualifiedName}")
    }

    open fun timeValueFromDB(value: Any, flowSettings: FlowSettings? = null): OffsetTime = when (value) {
        is OffsetTime -> value
        is Time -> OffsetTime.of(value.toLocalTime(), ZoneOffset.UTC)
        is LocalTime -> OffsetTime.of(value, ZoneOffset.UTC)
        is String -> OffsetTime.parse(value)
        else -> error("Unexpected value of type Time: $value of ${value::class.qualifiedName}")
    }

    open fun dtValueToDB(value: Any): Any = when (value) {
        is ZonedDateTime -> Timestamp.from(value.toInstant())
        is OffsetDateTime -> Timestamp.from(value.toInstant())
        is LocalDateTime -> Timestamp.valueOf(value)
        is Instant -> Timestamp.from(value)
        else -> value
    }

    open fun dateValueToDB(value: Any): Any = when (value) {
        is LocalDate -> java.sql.Date.valueOf(value)
        else -> value
    }

    open fun timeValueWithTimezoneToDB(value: Any): Any = when (value) {
        is OffsetTime -> value
        is LocalTime -> OffsetTime.of(value, ZoneOffset.UTC)
        else -> value
    }

    open fun dtValueToString(value: Any): String = "CAST(${quoteDT(dtText(value))} AS ${dateTimeType()})"

    open fun dateValueToString(value: Any): String = "CAST(${quoteDT(value.toString())} AS ${dateType()})"

    open fun timeValueWithTimezoneToString(value: Any): String = "CAST(${quoteDT(value.toString())} AS ${timeType()})"

    /** A date or time written as a SQL string. */
    fun quoteDT(value: String): String = "'${value.replace("'", "''")}'"

    private fun dtText(value: Any): String = when (value) {
        is ZonedDateTime -> value.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        is OffsetDateTime -> value.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        else -> value.toString()
    }

    /** The dialect's pattern for each date and time format of the application. */
    abstract val formatMap: Map<String, String>

    /** The dialect's patterns for date-time format templates of the application, when a template has several. */
    open val formatTemplateMap: Map<String, List<String>> get() = emptyMap()

    /** The dialect's patterns for time format templates, each to be put after a date pattern. */
    open val timeFormatTemplateMap: Map<String, List<String>> get() = emptyMap()

    /** The dialect's patterns for a date format of the application. */
    open fun transformDateFormat(dateFormat: String): List<String> = listOf(dateFormat)

    /** The dialect's patterns for a time format of the application. */
    open fun transformTimeFormat(timeFormat: String): List<String> = listOf(timeFormat)

    open fun concatDateAndTime(date: String, time: String): String = "$date $time"
}
